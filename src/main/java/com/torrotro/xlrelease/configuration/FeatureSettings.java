package com.torrotro.xlrelease.configuration;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.xlrelease.domain.BaseConfiguration;

/**
 * Settings of one feature of the server. Each feature type has one item, with id
 * {@code Configuration/features/<type name>}.
 */
@Metadata(virtual = true, root = Metadata.ConfigurationItemRoot.CONFIGURATION, description = "Settings of a feature of the server.")
public abstract class FeatureSettings extends BaseConfiguration {

    protected FeatureSettings() {
    }
}
