/*
 * A plain bean holding the summary of one release that the public API lists. Each field has a
 * plain getter and setter, and nothing is checked or computed. An unset field reads as null,
 * except archived, which reads as false.
 */
package com.torrotro.xlrelease.api.v1.views;

import com.torrotro.xlrelease.domain.ReleaseKind;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;

import java.util.Date;

/**
 * Id, type, title, dates, status and kind of a release, as the public API lists them.
 */
public class BasicReleaseView {
    private String id;
    private String type;
    private String title;
    /**
     * Either date may be null, because nothing here requires it to be set.
     */
    private Date startDate;
    private Date endDate;
    private ReleaseStatus status;
    /**
     * A primitive, so it stays false unless it is set, while the enum fields status and kind read
     * as null.
     */
    private boolean archived;
    private ReleaseKind kind;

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

    public ReleaseStatus getStatus() {
        return status;
    }

    public void setStatus(ReleaseStatus status) {
        this.status = status;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public ReleaseKind getKind() {
        return kind;
    }

    public void setKind(ReleaseKind kind) {
        this.kind = kind;
    }
}
