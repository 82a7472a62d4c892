/*
 * An event that carries a task together with two strings about its source release: the release
 * type and the release title. Both strings are plain values with no checks, and all three fields
 * take part in event equality.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

public class TaskCopiedFromEvent extends XLReleaseEvent {
    private final Task createdTask;
    private final String sourceReleaseType;
    private final String sourceReleaseTitle;

    public TaskCopiedFromEvent(Task createdTask, String sourceReleaseType, String sourceReleaseTitle) {
        this.createdTask = createdTask;
        this.sourceReleaseType = sourceReleaseType;
        this.sourceReleaseTitle = sourceReleaseTitle;
    }

    public Task createdTask() {
        return createdTask;
    }

    public String sourceReleaseType() {
        return sourceReleaseType;
    }

    public String sourceReleaseTitle() {
        return sourceReleaseTitle;
    }
}
