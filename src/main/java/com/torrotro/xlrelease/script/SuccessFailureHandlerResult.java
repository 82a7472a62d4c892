/*
 * Success variant of FailureHandlerResult: only a task id and the variable changes.
 */
package com.torrotro.xlrelease.script;

public class SuccessFailureHandlerResult extends FailureHandlerResult {
    public SuccessFailureHandlerResult(String taskId, DefaultScriptService.ScriptTaskResults results) {
        super(taskId, results);
    }
}
