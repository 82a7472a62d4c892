/*
 * A script task result with no state of its own. It forwards task, execution, log, attachment id,
 * results and authentication to ScriptTaskResult unchanged.
 */
package com.torrotro.xlrelease.script;

import org.springframework.security.core.Authentication;

import scala.Option;

public class FailureScriptTaskResult extends ScriptTaskResult {
    public FailureScriptTaskResult(String taskId, String executionId, String executionLog, Option<String> attachmentId, DefaultScriptService.ScriptTaskResults results, Authentication authentication) {
        super(taskId, executionId, executionLog, attachmentId, results, authentication);
    }
}
