package com.torrotro.xlrelease.script;

import org.springframework.security.core.Authentication;

import scala.Option;

/**
 * What every run of a task's script reports: the task, the run, the output kept in memory, the id
 * of the attachment holding the whole output, and the user the script ran as.
 */
public abstract class ScriptRunResult {
    private final String taskId;
    private final String executionId;
    private final String executionLog;
    private final Option<String> attachmentId;
    private final Authentication authentication;

    protected ScriptRunResult(String taskId, String executionId, String executionLog, Option<String> attachmentId, Authentication authentication) {
        this.taskId = taskId;
        this.executionId = executionId;
        this.executionLog = executionLog;
        this.attachmentId = attachmentId;
        this.authentication = authentication;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getExecutionId() {
        return executionId;
    }

    public String getExecutionLog() {
        return executionLog;
    }

    public Option<String> getAttachmentId() {
        return attachmentId;
    }

    public Authentication getAuthentication() {
        return authentication;
    }
}
