package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

/**
 * Authentication done by a Jython script. It is a configuration of its own or the value of the
 * {@code authentication} property of another configuration; writing its script takes the script
 * permission.
 */
@Metadata(root = Metadata.ConfigurationItemRoot.CONFIGURATION, label = "Scripted authentication", description = "Authentication done by a Jython script.")
public class ScriptedAuthenticationConfiguration extends Configuration {
    @Property(size = Property.Size.LARGE, description = "The Jython script that authenticates.")
    private String authenticationScript;

    public ScriptedAuthenticationConfiguration() {
    }

    public String getAuthenticationScript() {
        return authenticationScript;
    }

    public void setAuthenticationScript(String authenticationScript) {
        this.authenticationScript = authenticationScript;
    }
}
