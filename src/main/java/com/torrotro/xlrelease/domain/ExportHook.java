package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/**
 * A configuration that sends release data to an outside system. It is not a shared connection:
 * tasks do not use it and it reports no script.
 */
@Metadata(virtual = true, root = Metadata.ConfigurationItemRoot.CONFIGURATION, description = "A configuration that sends release data to an outside system.")
public abstract class ExportHook extends BaseConfiguration {

    protected ExportHook() {
    }
}
