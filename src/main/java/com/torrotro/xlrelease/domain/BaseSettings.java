package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/**
 * Settings of the whole server. Each settings type has one item, with id
 * {@code Configuration/settings/<type name>}.
 */
@Metadata(virtual = true, root = Metadata.ConfigurationItemRoot.CONFIGURATION, description = "Settings of the whole server.")
public abstract class BaseSettings extends BaseConfiguration {

    protected BaseSettings() {
    }
}
