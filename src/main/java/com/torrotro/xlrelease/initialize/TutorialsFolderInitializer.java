package com.torrotro.xlrelease.initialize;

import com.torrotro.xlrelease.domain.folder.Folder;
import com.torrotro.xlrelease.export.ImportType;
import com.torrotro.xlrelease.export.TemplateImporter;
import com.torrotro.xlrelease.service.FolderService;

import org.springframework.stereotype.Component;

/**
 * The built-in folder of samples and tutorials. Releases directly in it keep teams of their own,
 * as releases at the root do. A new repository gets it with the templates of the welcome releases
 * (samples-and-tutorials.json beside this class), all under their own ids.
 */
@Component
public class TutorialsFolderInitializer {
    private static final String SAMPLES_AND_TUTORIALS_FOLDER_ID = "Applications/FolderSamplesAndTutorials";

    private final FolderService folderService;
    private final TemplateImporter templateImporter;

    public TutorialsFolderInitializer(FolderService folderService, TemplateImporter templateImporter) {
        this.folderService = folderService;
        this.templateImporter = templateImporter;
    }

    public static String SAMPLES_AND_TUTORIALS_FOLDER_ID() {
        return SAMPLES_AND_TUTORIALS_FOLDER_ID;
    }

    public void initialize() {
        Folder folder = new Folder();
        folder.setId(SAMPLES_AND_TUTORIALS_FOLDER_ID);
        folder.setTitle("Samples & Tutorials");
        folderService.create(null, folder);
        templateImporter.importReleaseStream(TutorialsFolderInitializer.class.getResourceAsStream("samples-and-tutorials.json"),
                ImportType.JSON, SAMPLES_AND_TUTORIALS_FOLDER_ID, null);
    }
}
