/*
 * A labelled blackout period stored under the configuration root: a label, a start date and an end
 * date, all three marked as required properties. It is either built empty and filled through
 * setters, or built whole through the three-argument constructor.
 */
package com.torrotro.xlrelease.domain.calendar;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Date;

/**
 * A blackout period of the calendar: a time span in which tasks that respect blackouts do not run.
 */
@Metadata(root = Metadata.ConfigurationItemRoot.CONFIGURATION, description = "A blackout period of the calendar.")
public class Blackout extends BaseConfigurationItem {
    @Property(required = true)
    private String label;
    @Property(required = true)
    private Date startDate;
    @Property(required = true)
    private Date endDate;

    /**
     * Leaves all three fields null until the setters fill them.
     */
    public Blackout() {
    }

    public Blackout(String label, Date startDate, Date endDate) {
        this.label = label;
        // Keeps the Date objects it is given rather than copies, so later changes to those objects
        // show up here.
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
