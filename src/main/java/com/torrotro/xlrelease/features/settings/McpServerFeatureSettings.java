package com.torrotro.xlrelease.features.settings;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.configuration.FeatureSettings;

/**
 * The MCP server feature: whether it is on, and (filled in when read, not stored) the URL of its
 * endpoint, which is served under {@value #ENDPOINT_PATH}.
 */
@Metadata(description = "MCP server.")
public class McpServerFeatureSettings extends FeatureSettings {
    private static final String ENDPOINT_PATH = "mcp";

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

    /** The server URL, then the MVC servlet path ("/" or empty for none), then the endpoint path. */
    public static String endpointUrl(String serverUrl, String servletPath) {
        StringBuilder url = new StringBuilder(stripSlashes(serverUrl == null ? "" : serverUrl, false));
        String path = stripSlashes(servletPath == null ? "" : servletPath, true);
        if (!path.isEmpty()) {
            url.append('/').append(path);
        }
        return url.append('/').append(ENDPOINT_PATH).toString();
    }

    private static String stripSlashes(String text, boolean leading) {
        int start = 0;
        int end = text.length();
        while (leading && start < end && text.charAt(start) == '/') {
            start++;
        }
        while (end > start && text.charAt(end - 1) == '/') {
            end--;
        }
        return text.substring(start, end);
    }
}
