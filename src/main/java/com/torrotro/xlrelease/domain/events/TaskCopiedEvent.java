/*
 * An event that carries one Task, kept in its only field createdTask and returned exactly as it
 * was given.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

public class TaskCopiedEvent extends XLReleaseEvent {
    private final Task createdTask;

    public TaskCopiedEvent(Task createdTask) {
        this.createdTask = createdTask;
    }

    public Task createdTask() {
        return createdTask;
    }
}
