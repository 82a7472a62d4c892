package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * A configuration or settings item kept under Configuration. It belongs to the whole server, or to
 * one folder (and the folders below it) when it has a folder id.
 */
@Metadata(virtual = true, root = Metadata.ConfigurationItemRoot.CONFIGURATION, description = "A configuration or settings item.")
public abstract class BaseConfiguration extends BaseConfigurationItem {
    @Property(hidden = true, description = "The folder this item belongs to; empty for an item of the whole server.")
    protected String folderId;

    protected BaseConfiguration() {
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }
}
