package com.torrotro.xlrelease.views;

/**
 * A shared configuration as id, type, title, folder and its other properties; passwords masked.
 */
public class ConfigurationView extends BaseConfigurationItemView {
    private String folderId;

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }
}
