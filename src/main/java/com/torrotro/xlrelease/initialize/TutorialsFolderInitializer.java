package com.torrotro.xlrelease.initialize;

/**
 * The built-in folder of samples and tutorials. Releases directly in it keep teams of their own,
 * as releases at the root do.
 */
public final class TutorialsFolderInitializer {
    private static final String SAMPLES_AND_TUTORIALS_FOLDER_ID = "Applications/FolderSamplesAndTutorials";

    private TutorialsFolderInitializer() {
    }

    public static String SAMPLES_AND_TUTORIALS_FOLDER_ID() {
        return SAMPLES_AND_TUTORIALS_FOLDER_ID;
    }
}
