/*
 * Copies the days-to-report value out of ReportsSettings once, at construction, so later settings
 * changes do not reach this view.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.configuration.ReportsSettings;

public class ReportsSettingsView {
    private int daysToReport;

    public ReportsSettingsView(ReportsSettings reportsSettings) {
        this.daysToReport = reportsSettings.getDaysToReport();
    }

    public int getDaysToReport() {
        return daysToReport;
    }
}
