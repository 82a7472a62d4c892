package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.status.TaskStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Which tasks of the planned and active releases the task list shows; empty parts do not filter.
 */
public class TasksFilters {
    /** Text in the task title or in the release title, ignoring case. */
    private String filter;
    private String folderId;
    private List<TaskStatus> statuses = new ArrayList<>();
    /** Each of these tags must be on the task. */
    private List<String> tags = new ArrayList<>();
    private boolean assignedToMe;
    private boolean notAssigned;

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public List<TaskStatus> getStatuses() {
        return statuses;
    }

    public void setStatuses(List<TaskStatus> statuses) {
        this.statuses = statuses;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public boolean isAssignedToMe() {
        return assignedToMe;
    }

    public void setAssignedToMe(boolean assignedToMe) {
        this.assignedToMe = assignedToMe;
    }

    public boolean isNotAssigned() {
        return notAssigned;
    }

    public void setNotAssigned(boolean notAssigned) {
        this.notAssigned = notAssigned;
    }
}
