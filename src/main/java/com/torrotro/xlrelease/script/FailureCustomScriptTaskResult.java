/*
 * A custom script task result built from an optional set of results. When the Option is empty, the
 * stored results are null, and getResults returns null.
 */
package com.torrotro.xlrelease.script;

import org.springframework.security.core.Authentication;

import scala.Option;

public class FailureCustomScriptTaskResult extends CustomScriptTaskResult {
    public FailureCustomScriptTaskResult(String taskId, String executionId, String executionLog, Option<String> attachmentId, Authentication authentication, Option<DefaultScriptService.CustomScriptTaskResults> results) {
        super(taskId, executionId, executionLog, attachmentId, authentication, results.isDefined() ? results.get() : null);
    }
}
