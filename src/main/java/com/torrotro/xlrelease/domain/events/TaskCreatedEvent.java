/*
 * An event that holds one Task, set at construction and returned unchanged by task().
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

public class TaskCreatedEvent extends XLReleaseEvent {
    private final Task task;

    public TaskCreatedEvent(Task task) {
        this.task = task;
    }

    public Task task() {
        return task;
    }
}
