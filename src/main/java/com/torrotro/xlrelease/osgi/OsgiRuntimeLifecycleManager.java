package com.torrotro.xlrelease.osgi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Stand-in: this server has no plugin (OSGi) runtime, so starting it only says so. Plugins are the
 * CI types found on the class path at boot.
 */
@Component
public class OsgiRuntimeLifecycleManager {
    private static final Logger logger = LoggerFactory.getLogger(OsgiRuntimeLifecycleManager.class);

    public void start() {
        logger.debug("No plugin runtime to start: plugin types come from the class path.");
    }
}
