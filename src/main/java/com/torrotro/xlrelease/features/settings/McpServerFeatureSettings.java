package com.torrotro.xlrelease.features.settings;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.configuration.FeatureSettings;

/**
 * The MCP server feature: whether it is on, and (filled in when read, not stored) the URL of its
 * endpoint.
 */
@Metadata(description = "MCP server.")
public class McpServerFeatureSettings extends FeatureSettings {

    @Property(description = "Whether the MCP server endpoint is enabled.", defaultValue = "false")
    private boolean enabled;

    @Property(description = "URL of the MCP endpoint; set by the server when read.")
    private String endpointUrl;

    public McpServerFeatureSettings() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getEndpointUrl() {
        return endpointUrl;
    }

    public void setEndpointUrl(String endpointUrl) {
        this.endpointUrl = endpointUrl;
    }
}
