/*
 * An event that names a release by its id and lists tasks. The list is kept as passed, so changes
 * the caller makes to it later show through tasks().
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

import java.util.List;

public class TasksLockedEvent extends XLReleaseEvent {
    private final String releaseId;
    private final List<Task> tasks;

    public TasksLockedEvent(String releaseId, List<Task> tasks) {
        this.releaseId = releaseId;
        this.tasks = tasks;
    }

    public String releaseId() {
        return releaseId;
    }

    public List<Task> tasks() {
        return tasks;
    }
}
