package com.torrotro.xlrelease.export;

import java.util.Locale;

/**
 * What one import is about: the target folder (root when none), the form of the input, whether an
 * import that needs changes is refused, and the version of the server that wrote the templates.
 */
public class TemplateImportContext {
    private final String folderId;
    private final ImportType importType;
    private final boolean failOnWarnings;
    private final String version;

    public TemplateImportContext(String folderId, ImportType importType, boolean failOnWarnings, String version) {
        this.folderId = folderId;
        this.importType = importType;
        this.failOnWarnings = failOnWarnings;
        this.version = version;
    }

    /** The form of an uploaded file from its extension (lower case, with the dot). */
    public static ImportType toImportType(String fileExtension) {
        switch (fileExtension.toLowerCase(Locale.ROOT)) {
            case ".json":
                return ImportType.JSON;
            case ".xlr":
            case ".zip":
                return ImportType.XLR;
            default:
                throw new IllegalArgumentException(String.format("Cannot import a %s file: templates are imported from .xlr or .json files", fileExtension));
        }
    }

    public String getFolderId() {
        return folderId;
    }

    public ImportType getImportType() {
        return importType;
    }

    public boolean isFailOnWarnings() {
        return failOnWarnings;
    }

    public String getVersion() {
        return version;
    }
}
