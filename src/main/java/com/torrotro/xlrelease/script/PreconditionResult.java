/*
 * Base of the precondition outcomes; it adds no state and forwards task, execution, log,
 * attachment id and authentication to ScriptRunResult.
 */
package com.torrotro.xlrelease.script;

import org.springframework.security.core.Authentication;

import scala.Option;

/**
 * Outcome of a precondition check.
 */
public abstract class PreconditionResult extends ScriptRunResult {
    protected PreconditionResult(String taskId, String executionId, String executionLog, Option<String> attachmentId, Authentication authentication) {
        super(taskId, executionId, executionLog, attachmentId, authentication);
    }
}
