/*
 * Result of a script task run that ended with a request to restart phases. It keeps the run data
 * and variable changes of ScriptTaskResult and adds the RestartPhasesException.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.service.RestartPhasesException;

import org.springframework.security.core.Authentication;

import scala.Option;

/**
 * The script asked to restart phases of its own release; the cause tells which.
 */
public class RestartScriptTaskResult extends ScriptTaskResult {
    private final RestartPhasesException cause;

    public RestartScriptTaskResult(String taskId, String executionId, String executionLog, Option<String> attachmentId,
                                   DefaultScriptService.ScriptTaskResults results, RestartPhasesException cause, Authentication authentication) {
        // Unlike the custom-script variant, the results arrive as a plain value rather than a
        // Scala Option and go to the superclass as given.
        super(taskId, executionId, executionLog, attachmentId, results, authentication);
        this.cause = cause;
    }

    public RestartPhasesException getCause() {
        return cause;
    }
}
