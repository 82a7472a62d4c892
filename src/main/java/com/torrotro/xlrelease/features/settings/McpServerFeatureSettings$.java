package com.torrotro.xlrelease.features.settings;

/**
 * Companion of {@link McpServerFeatureSettings}: where the MCP endpoint is served.
 */
public final class McpServerFeatureSettings$ {
    public static final McpServerFeatureSettings$ MODULE$ = new McpServerFeatureSettings$();

    static final String ENDPOINT_PATH = "mcp";

    private McpServerFeatureSettings$() {
    }

    /** The server URL, then the MVC servlet path ("/" or empty for none), then the endpoint path. */
    public String endpointUrl(String serverUrl, String servletPath) {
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
