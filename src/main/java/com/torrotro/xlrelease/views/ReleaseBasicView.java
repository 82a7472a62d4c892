/*
 * Holds an immutable summary of a release, with its id, title, status, start date and end date all
 * fixed in the constructor. It is the element type of ReleaseFullView's sub-release list.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdSerializer;

import java.util.Date;

import tools.jackson.databind.annotation.JsonSerialize;

/**
 * Id, title, status and dates of a release, e.g. of a sub-release.
 */
public class ReleaseBasicView {
    /**
     * Written through DomainIdSerializer; with no no-argument constructor or setters, the class is
     * only built by code, not read from JSON by default.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    private final String id;
    private final String title;
    private final ReleaseStatus status;
    /**
     * The dates are stored as given, and Date is mutable, so the caller's Date objects are shared
     * with this view.
     */
    private final Date startDate;
    private final Date endDate;

    public ReleaseBasicView(String id, String title, ReleaseStatus status, Date startDate, Date endDate) {
        this.id = id;
        this.title = title;
        this.status = status;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public ReleaseStatus getStatus() {
        return status;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
