package com.torrotro.xlrelease.scheduler;

import java.util.UUID;

/**
 * A piece of queued work for a task: its kind, the task and the execution it runs for, and where it
 * stands ({@link JobStatus}).
 */
public class Job {
    private final String id = UUID.randomUUID().toString();
    private final JobType type;
    private final String taskId;
    private final String executionId;
    private volatile JobStatus status = JobStatus.QUEUED;

    public Job(JobType type, String taskId, String executionId) {
        this.type = type;
        this.taskId = taskId;
        this.executionId = executionId;
    }

    public String getId() {
        return id;
    }

    public JobType getType() {
        return type;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getExecutionId() {
        return executionId;
    }

    public JobStatus getStatus() {
        return status;
    }

    void setStatus(JobStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return type + " job of task " + taskId + " (" + status + ")";
    }
}
