package com.torrotro.xlrelease.script;

import org.springframework.security.core.Authentication;

import scala.Option;

/**
 * Outcome of a script task run, with the variable changes the script made (none when the run
 * failed before they could be collected).
 */
public abstract class ScriptTaskResult extends ScriptRunResult {
    private final DefaultScriptService.ScriptTaskResults results;

    protected ScriptTaskResult(String taskId, String executionId, String executionLog, Option<String> attachmentId,
                               DefaultScriptService.ScriptTaskResults results, Authentication authentication) {
        super(taskId, executionId, executionLog, attachmentId, authentication);
        this.results = results;
    }

    public DefaultScriptService.ScriptTaskResults getResults() {
        return results;
    }
}
