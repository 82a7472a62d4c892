/*
 * Abstract base for shared configurations that adds one required title to BaseConfiguration. The
 * metadata marks the type as virtual and places it under the configuration root, so only concrete
 * subtypes are created.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

/**
 * A shared configuration: a connection to an outside system that tasks use.
 */
@Metadata(virtual = true, root = Metadata.ConfigurationItemRoot.CONFIGURATION, description = "A shared configuration that tasks use.")
public abstract class Configuration extends BaseConfiguration {
    @Property(required = true, description = "The name under which the configuration is shown.")
    protected String title;

    /**
     * Protected, so only subclasses construct it, and the title stays null until it is set.
     */
    protected Configuration() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
