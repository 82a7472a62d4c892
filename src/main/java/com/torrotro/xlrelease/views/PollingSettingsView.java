/*
 * Exposes the configured polling interval as a read-only JSON value, copied once from
 * PollingSettings at construction.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.configuration.PollingSettings;

public class PollingSettingsView {
    /**
     * A snapshot: later changes to the settings are not seen by this view.
     */
    private int pollingInterval;

    public PollingSettingsView(PollingSettings pollingSettings) {
        this.pollingInterval = pollingSettings.getPollingInterval();
    }

    public int getPollingInterval() {
        return pollingInterval;
    }
}
