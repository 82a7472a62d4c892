/*
 * Result of a custom script task run that ended with a request to restart phases. It holds the
 * RestartPhasesException next to the run data and the custom script results that
 * CustomScriptTaskResult keeps.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.service.RestartPhasesException;

import org.springframework.security.core.Authentication;

import scala.Option;

/**
 * The custom script asked to restart phases of its own release; the cause tells which.
 */
public class RestartCustomScriptTaskResult extends CustomScriptTaskResult {
    private final RestartPhasesException cause;

    public RestartCustomScriptTaskResult(String taskId, String executionId, String executionLog, Option<String> attachmentId,
                                         RestartPhasesException cause, Authentication authentication,
                                         Option<DefaultScriptService.CustomScriptTaskResults> results) {
        // The results arrive as a Scala Option and are unwrapped here, so an empty Option reaches
        // the superclass as null.
        super(taskId, executionId, executionLog, attachmentId, authentication, results.isDefined() ? results.get() : null);
        this.cause = cause;
    }

    public RestartPhasesException getCause() {
        return cause;
    }
}
