package com.torrotro.xlrelease.script;

import org.springframework.security.core.Authentication;

import scala.Option;

/**
 * Outcome of the environment (facet) checks of a task.
 */
public abstract class FacetCheckResult extends ScriptRunResult {
    protected FacetCheckResult(String taskId, String executionId, String executionLog, Option<String> attachmentId, Authentication authentication) {
        super(taskId, executionId, executionLog, attachmentId, authentication);
    }
}
