/*
 * An event that gives a task id and a status line as two plain strings rather than a Task object;
 * both are stored unchecked.
 */
package com.torrotro.xlrelease.domain.events;

public class TaskStatusLineUpdated extends XLReleaseEvent {
    private final String taskId;
    private final String statusLine;

    public TaskStatusLineUpdated(String taskId, String statusLine) {
        this.taskId = taskId;
        this.statusLine = statusLine;
    }

    public String taskId() {
        return taskId;
    }

    public String statusLine() {
        return statusLine;
    }
}
