package com.torrotro.xlrelease.domain.status;

/**
 * The flag of a release or a task.
 */
public enum FlagStatus {
    OK, ATTENTION_NEEDED, AT_RISK
}
