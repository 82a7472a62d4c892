/*
 * Holds the label, start and end of a blackout period as a client sends them; it is filled field
 * by field through the no-argument constructor and the setters.
 */
package com.torrotro.xlrelease.domain.calendar;

import java.util.Date;

/**
 * What a client sends to create or change a blackout period.
 */
public class BlackoutForm {
    /**
     * Mirrors Blackout's fields but carries no property annotations, so nothing here marks them as
     * required.
     */
    private String label;
    private Date startDate;
    private Date endDate;

    public BlackoutForm() {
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
