package com.torrotro.xlrelease.script;

import org.springframework.security.core.Authentication;

import scala.Option;

/**
 * Outcome of a custom script task run, with the output properties and the next step the script
 * asked for (none when a failed run keeps nothing).
 */
public abstract class CustomScriptTaskResult extends ScriptRunResult {
    private final DefaultScriptService.CustomScriptTaskResults results;

    protected CustomScriptTaskResult(String taskId, String executionId, String executionLog, Option<String> attachmentId,
                                     Authentication authentication, DefaultScriptService.CustomScriptTaskResults results) {
        super(taskId, executionId, executionLog, attachmentId, authentication);
        this.results = results;
    }

    public DefaultScriptService.CustomScriptTaskResults getResults() {
        return results;
    }
}
