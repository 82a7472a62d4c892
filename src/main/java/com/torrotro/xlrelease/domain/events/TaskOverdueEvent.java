/*
 * An event that holds one Task, kept as passed and returned by task().
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

public class TaskOverdueEvent extends XLReleaseEvent {
    private final Task task;

    public TaskOverdueEvent(Task task) {
        this.task = task;
    }

    public Task task() {
        return task;
    }
}
