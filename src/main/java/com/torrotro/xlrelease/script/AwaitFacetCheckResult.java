package com.torrotro.xlrelease.script;

import java.util.Date;

import org.springframework.security.core.Authentication;

import scala.Option;

/**
 * Every check passed, but an environment is available only from a later date: check again then.
 */
public class AwaitFacetCheckResult extends FacetCheckResult {
    private final Date nextCheckDate;

    public AwaitFacetCheckResult(String taskId, String executionId, String executionLog, Option<String> attachmentId,
                                 Date nextCheckDate, Authentication authentication) {
        super(taskId, executionId, executionLog, attachmentId, authentication);
        this.nextCheckDate = nextCheckDate;
    }

    public Date getNextCheckDate() {
        return nextCheckDate;
    }
}
