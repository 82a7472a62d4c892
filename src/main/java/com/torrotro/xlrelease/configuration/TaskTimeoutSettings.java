package com.torrotro.xlrelease.configuration;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.BaseSettings;

/**
 * How long the script of a task may run before it is stopped. Stored as
 * {@code Configuration/settings/TaskTimeoutSettings}.
 */
@Metadata(description = "Time-out of task scripts.")
public class TaskTimeoutSettings extends BaseSettings {

    @Property(description = "Seconds a task's script may run before it is stopped; 0 for no limit.", defaultValue = "0")
    private int scriptTimeoutSeconds;

    public TaskTimeoutSettings() {
    }

    public int getScriptTimeoutSeconds() {
        return scriptTimeoutSeconds;
    }

    public void setScriptTimeoutSeconds(int scriptTimeoutSeconds) {
        this.scriptTimeoutSeconds = scriptTimeoutSeconds;
    }
}
