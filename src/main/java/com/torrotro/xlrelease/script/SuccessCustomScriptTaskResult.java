/*
 * Success variant of CustomScriptTaskResult with no state of its own. Note that the superclass
 * takes authentication before results, the reverse of this constructor's order.
 */
package com.torrotro.xlrelease.script;

import org.springframework.security.core.Authentication;

import scala.Option;

public class SuccessCustomScriptTaskResult extends CustomScriptTaskResult {
    public SuccessCustomScriptTaskResult(String taskId, String executionId, String executionLog, Option<String> attachmentId, DefaultScriptService.CustomScriptTaskResults results, Authentication authentication) {
        super(taskId, executionId, executionLog, attachmentId, authentication, results);
    }
}
