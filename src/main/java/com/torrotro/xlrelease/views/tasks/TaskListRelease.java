/*
 * Copies a release's id, title and status once, at construction, beside the given task views; the
 * fields are final and have only getters.
 */
package com.torrotro.xlrelease.views.tasks;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdSerializer;
import com.torrotro.xlrelease.views.TaskFullView;

import java.util.List;

import tools.jackson.databind.annotation.JsonSerialize;

/**
 * A release of the task list with its tasks that match the filters.
 */
public class TaskListRelease {
    /**
     * The id is written to JSON by DomainIdSerializer, not as the raw string.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    private final String id;
    private final String title;
    private final ReleaseStatus status;
    private final List<TaskFullView> tasks;

    public TaskListRelease(Release release, List<TaskFullView> tasks) {
        this.id = release.getId();
        this.title = release.getTitle();
        this.status = release.getStatus();
        // The task list is stored as passed, not copied.
        this.tasks = tasks;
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

    public List<TaskFullView> getTasks() {
        return tasks;
    }
}
