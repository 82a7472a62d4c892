/*
 * Success variant of FacetCheckResult that adds nothing. The constructor only forwards the task,
 * run, log, attachment and user.
 */
package com.torrotro.xlrelease.script;

import org.springframework.security.core.Authentication;

import scala.Option;

public class SuccessFacetCheckResult extends FacetCheckResult {
    public SuccessFacetCheckResult(String taskId, String executionId, String executionLog, Option<String> attachmentId, Authentication authentication) {
        super(taskId, executionId, executionLog, attachmentId, authentication);
    }
}
