package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * Extra data attached to a release when it is read, for the views; never stored with it.
 */
@Metadata(virtual = true, description = "Extra data attached to a release when it is read.")
public abstract class ReleaseExtension extends BaseConfigurationItem {
    protected ReleaseExtension() {
    }

    protected ReleaseExtension(String id) {
        this.id = id;
    }
}
