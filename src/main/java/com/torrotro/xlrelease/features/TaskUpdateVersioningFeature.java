package com.torrotro.xlrelease.features;

import com.torrotro.xlrelease.config.XlrConfig;
import com.typesafe.config.Config;

import org.springframework.stereotype.Component;

/**
 * Whether task updates are refused when another user changed the task since the client read it:
 * xl.features.taskUpdateVersioning.enabled (default on) for the UI, and also .api for the public API
 * (default off).
 */
@Component
public class TaskUpdateVersioningFeature {
    private static final String PATH = "xl.features.taskUpdateVersioning.";

    private final XlrConfig xlrConfig;

    public TaskUpdateVersioningFeature(XlrConfig xlrConfig) {
        this.xlrConfig = xlrConfig;
    }

    public boolean concurrentTaskModificationProtectionEnabled() {
        return flag("enabled", true);
    }

    public boolean apiConcurrentTaskModificationProtectionEnabled() {
        return flag("api", false);
    }

    private boolean flag(String name, boolean otherwise) {
        Config config = xlrConfig.rootConfig();
        return config.hasPath(PATH + name) ? config.getBoolean(PATH + name) : otherwise;
    }
}
