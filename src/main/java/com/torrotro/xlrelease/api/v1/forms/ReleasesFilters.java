package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.xlrelease.domain.ReleaseKind;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;

import java.util.Date;
import java.util.List;

/**
 * What a release search looks for; what is left empty does not filter. The status flags and the
 * statuses add up; with none of them every status of a release (not a template) is searched. The
 * title matches a part of the title ignoring case, the tags must all be on the release, the folder
 * takes in its sub-folders, and the time frame keeps the releases not ended before from and not
 * started after to.
 */
public class ReleasesFilters {
    private String title;
    private List<String> tags;
    private String parentId;
    private boolean planned;
    private boolean active;
    private boolean completed;
    private boolean aborted;
    private List<ReleaseStatus> statuses;
    private ReleaseKind kind;
    private Date from;
    private Date to;
    private ReleaseOrderMode orderBy;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public boolean isPlanned() {
        return planned;
    }

    public void setPlanned(boolean planned) {
        this.planned = planned;
    }

    /** In progress, paused, failing or failed. */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isAborted() {
        return aborted;
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    public List<ReleaseStatus> getStatuses() {
        return statuses;
    }

    public void setStatuses(List<ReleaseStatus> statuses) {
        this.statuses = statuses;
    }

    public ReleaseKind getKind() {
        return kind;
    }

    public void setKind(ReleaseKind kind) {
        this.kind = kind;
    }

    public Date getFrom() {
        return from;
    }

    public void setFrom(Date from) {
        this.from = from;
    }

    public Date getTo() {
        return to;
    }

    public void setTo(Date to) {
        this.to = to;
    }

    public ReleaseOrderMode getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(ReleaseOrderMode orderBy) {
        this.orderBy = orderBy;
    }
}
