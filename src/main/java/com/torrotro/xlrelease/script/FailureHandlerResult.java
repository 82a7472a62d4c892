package com.torrotro.xlrelease.script;

/**
 * Outcome of a failure handler run, with the variable changes it made (none when they could not
 * be collected).
 */
public abstract class FailureHandlerResult {
    private final String taskId;
    private final DefaultScriptService.ScriptTaskResults results;

    protected FailureHandlerResult(String taskId, DefaultScriptService.ScriptTaskResults results) {
        this.taskId = taskId;
        this.results = results;
    }

    public String getTaskId() {
        return taskId;
    }

    public DefaultScriptService.ScriptTaskResults getResults() {
        return results;
    }
}
