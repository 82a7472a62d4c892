/*
 * An event that wraps one Task reference, passed to the constructor and read through task().
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

public class TaskDueSoonEvent extends XLReleaseEvent {
    private final Task task;

    public TaskDueSoonEvent(Task task) {
        this.task = task;
    }

    public Task task() {
        return task;
    }
}
