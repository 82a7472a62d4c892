/*
 * Records a task's new status line and is turned into one TaskStatusLineUpdated event when
 * published.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.TaskStatusLineUpdated;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;

import java.util.List;

/**
 * A script set the status line of its task.
 */
public class TaskStatusLineOperation implements XLReleaseOperation {
    private final Task task;
    private final String statusLine;

    public TaskStatusLineOperation(Task task, String statusLine) {
        this.task = task;
        this.statusLine = statusLine;
    }

    public Task task() {
        return task;
    }

    public String statusLine() {
        return statusLine;
    }

    @Override
    public List<XLReleaseEvent> toEvents() {
        // The task id is read when the events are built, not when the operation is made, so the id
        // the task has at publish time is the one used.
        return List.of(new TaskStatusLineUpdated(task.getId(), statusLine));
    }
}
