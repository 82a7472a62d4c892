package com.torrotro.xlrelease.domain.runner;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.Configuration;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A remote runner registered with the server: it runs container tasks whose capabilities it has.
 */
@Metadata(description = "A remote runner that runs container tasks.")
public class RemoteJobRunner extends Configuration {
    @Property(description = "Capabilities of the runner; it runs the container tasks that need only these.")
    private Set<String> capabilities = new LinkedHashSet<>();

    /** What the runner tells about itself, such as its "runnerType"; may be null. */
    @Property(description = "What the runner tells about itself, such as its runner type.")
    private Map<String, String> metadata;

    public RemoteJobRunner() {
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }
}
