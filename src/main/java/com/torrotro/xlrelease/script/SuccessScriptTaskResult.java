/*
 * Success variant of ScriptTaskResult that adds no state. The run data and variable changes go to
 * the superclass unchanged.
 */
package com.torrotro.xlrelease.script;

import org.springframework.security.core.Authentication;

import scala.Option;

public class SuccessScriptTaskResult extends ScriptTaskResult {
    public SuccessScriptTaskResult(String taskId, String executionId, String executionLog, Option<String> attachmentId, DefaultScriptService.ScriptTaskResults results, Authentication authentication) {
        super(taskId, executionId, executionLog, attachmentId, results, authentication);
    }
}
