package com.torrotro.xlrelease.api.internal;

/**
 * Names the decoration that gives a release the global variables and the variables of its folder
 * and the folders above it.
 */
public final class ReleaseGlobalAndFolderVariablesDecorator {
    private static final String NAME = "globalAndFolderVariables";

    private ReleaseGlobalAndFolderVariablesDecorator() {
    }

    public static String GLOBAL_AND_FOLDER_VARIABLES() {
        return NAME;
    }
}
