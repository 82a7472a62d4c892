package com.torrotro.xlrelease.domain.runner;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.xlrelease.domain.Configuration;

/**
 * Settings of the container registries that remote runners pull task images from.
 */
@Metadata(description = "Settings of the container registries that remote runners pull task images from.")
public class RemoteRunnerRegistrySettings extends Configuration {
    public RemoteRunnerRegistrySettings() {
    }
}
