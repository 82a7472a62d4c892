package com.torrotro.xlrelease.configuration;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.BaseSettings;

/**
 * What the reports take into account. Stored as {@code Configuration/settings/ReportsSettings}.
 */
@Metadata(description = "Reports.")
public class ReportsSettings extends BaseSettings {

    @Property(description = "Days of finished releases the reports look back on.", defaultValue = "90")
    private int daysToReport;

    public ReportsSettings() {
    }

    public int getDaysToReport() {
        return daysToReport;
    }

    public void setDaysToReport(int daysToReport) {
        this.daysToReport = daysToReport;
    }
}
