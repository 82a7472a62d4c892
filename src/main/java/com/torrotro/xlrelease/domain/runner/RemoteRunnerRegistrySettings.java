package com.torrotro.xlrelease.domain.runner;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the container registries that remote runners pull task images from.
 */
@Metadata(description = "Settings of the container registries that remote runners pull task images from.")
public class RemoteRunnerRegistrySettings extends Configuration {
    @Property(asContainment = true, description = "The credentials of the registries.")
    private List<DockerRegistryAuth> dockerAuth = new ArrayList<>();

    public RemoteRunnerRegistrySettings() {
    }

    /** The credentials of the registries; the list itself, so callers may change it. */
    public List<DockerRegistryAuth> getDockerAuth() {
        return dockerAuth;
    }

    public void setDockerAuth(List<DockerRegistryAuth> dockerAuth) {
        this.dockerAuth = dockerAuth == null ? new ArrayList<>() : new ArrayList<>(dockerAuth);
    }
}
