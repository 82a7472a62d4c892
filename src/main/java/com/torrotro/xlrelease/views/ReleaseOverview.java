/*
 * Flattens one release into a row for the releases overview, holding its id, type as text, title,
 * status, kind, archived flag and four dates. The Release constructor copies these from the domain
 * object once. The no-argument constructor and setters let Jackson or other code build a row field
 * by field. The row does not follow later changes to the release's fields, though its dates are
 * the same Date objects.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseKind;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdSerializer;

import java.util.Date;

import tools.jackson.databind.annotation.JsonSerialize;

/**
 * One row of the releases overview.
 */
public class ReleaseOverview {
    /**
     * Written through DomainIdSerializer; with no deserializer, a row read from JSON keeps the id
     * string exactly as it appears there.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    private String id;
    /**
     * A String rather than the type object, so the JSON carries the text form that the constructor
     * takes from toString.
     */
    private String type;
    private String title;
    private ReleaseStatus status;
    private ReleaseKind kind;
    private boolean archived;
    private Date scheduledStartDate;
    private Date dueDate;
    private Date startDate;
    private Date endDate;

    public ReleaseOverview() {
    }

    public ReleaseOverview(Release release) {
        id = release.getId();
        // Calls toString on the type, so a release whose getType returns null throws
        // NullPointerException here.
        type = release.getType().toString();
        title = release.getTitle();
        // Takes the release's own status from getStatus; no flag data goes into the row.
        status = release.getStatus();
        kind = release.getKind();
        archived = release.isArchived();
        // Copies Date references, not the dates, so changing the release's Date objects in place
        // also changes this row.
        scheduledStartDate = release.getScheduledStartDate();
        dueDate = release.getDueDate();
        startDate = release.getStartDate();
        endDate = release.getEndDate();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ReleaseStatus getStatus() {
        return status;
    }

    public void setStatus(ReleaseStatus status) {
        this.status = status;
    }

    public ReleaseKind getKind() {
        return kind;
    }

    public void setKind(ReleaseKind kind) {
        this.kind = kind;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public Date getScheduledStartDate() {
        return scheduledStartDate;
    }

    public void setScheduledStartDate(Date scheduledStartDate) {
        this.scheduledStartDate = scheduledStartDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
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
