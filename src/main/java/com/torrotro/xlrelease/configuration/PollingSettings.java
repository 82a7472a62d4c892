package com.torrotro.xlrelease.configuration;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.BaseSettings;

/**
 * How often the user interface refreshes what it shows. Stored as
 * {@code Configuration/settings/PollingSettings}.
 */
@Metadata(description = "Polling interval of the user interface.")
public class PollingSettings extends BaseSettings {

    @Property(description = "Milliseconds between two refreshes of the user interface.", defaultValue = "5000")
    private int pollingInterval;

    public PollingSettings() {
    }

    public int getPollingInterval() {
        return pollingInterval;
    }

    public void setPollingInterval(int pollingInterval) {
        this.pollingInterval = pollingInterval;
    }
}
