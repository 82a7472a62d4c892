/*
 * An event that describes a task move. It holds the saved Task, its index before and after the
 * move, its id, and the ids of the container it left and the container it entered. The task id is
 * kept apart from the Task object. All six fields take part in equality, so two move events differ
 * if any one of them differs.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

public class TaskMovedEvent extends XLReleaseEvent {
    private final Task savedTask;
    private final Integer originIndex;
    private final Integer targetIndex;
    private final String taskId;
    private final String originContainerId;
    private final String targetContainerId;

    /**
     * The arguments are taken in this order. The indexes are boxed Integers and may be null. The
     * two container ids can be equal when a task moves within one container.
     */
    public TaskMovedEvent(Task savedTask, Integer originIndex, Integer targetIndex, String taskId, String originContainerId, String targetContainerId) {
        this.savedTask = savedTask;
        this.originIndex = originIndex;
        this.targetIndex = targetIndex;
        this.taskId = taskId;
        this.originContainerId = originContainerId;
        this.targetContainerId = targetContainerId;
    }

    public Task savedTask() {
        return savedTask;
    }

    public Integer originIndex() {
        return originIndex;
    }

    public Integer targetIndex() {
        return targetIndex;
    }

    public String taskId() {
        return taskId;
    }

    public String originContainerId() {
        return originContainerId;
    }

    public String targetContainerId() {
        return targetContainerId;
    }
}
