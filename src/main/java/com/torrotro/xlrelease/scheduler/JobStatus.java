package com.torrotro.xlrelease.scheduler;

/**
 * The states run in order from QUEUED through RESERVED to RUNNING. FAILED is terminal.
 */
public enum JobStatus {
    /**
     * Job waits to be acquired by someone
     */
    QUEUED,
    /**
     * Job was picked up by someone, but not started yet.
     */
    RESERVED,
    /**
     * Job is being executed
     */
    RUNNING,

    /**
     * All attempts to execute have failed - Job will not be retried
     */
    FAILED
}
