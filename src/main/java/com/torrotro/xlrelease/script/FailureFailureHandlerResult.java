/*
 * A failure handler result that also keeps the exception passed in, returned as-is by getCause and
 * possibly null.
 */
package com.torrotro.xlrelease.script;

public class FailureFailureHandlerResult extends FailureHandlerResult {
    private final Exception cause;

    public FailureFailureHandlerResult(String taskId, DefaultScriptService.ScriptTaskResults results, Exception cause) {
        super(taskId, results);
        this.cause = cause;
    }

    public Exception getCause() {
        return cause;
    }
}
