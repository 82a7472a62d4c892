/*
 * A configuration item that holds a registry address with the user name and password used for that
 * registry. The address is a required property, and the other two are optional. The password is
 * declared a password property in its metadata.
 */
package com.torrotro.xlrelease.domain.runner;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * The credentials with which remote runners log in to one container registry.
 */
@Metadata(description = "The credentials of a container registry.")
public class DockerRegistryAuth extends BaseConfigurationItem {
    @Property(required = true, description = "The address of the registry, such as registry.example.com.")
    private String registry;
    @Property
    private String username;
    /**
     * Marked password = true in the property metadata. The getter and setter below still read and
     * write the stored value unchanged.
     */
    @Property(password = true)
    private String password;

    public DockerRegistryAuth() {
    }

    public String getRegistry() {
        return registry;
    }

    public void setRegistry(String registry) {
        this.registry = registry;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
