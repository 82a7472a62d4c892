/*
 * Holds the names of the application's executors as string constants so each executor can be
 * referred to by one shared value; the class only carries constants, and its private constructor
 * keeps it from being instantiated.
 */
package com.torrotro.xlrelease.spring.configuration;

public class ExecutorNames {
    private ExecutorNames() {
    }

    public static final String TASK_EXECUTION_EXECUTOR_NAME = "task-execution";
    public static final String RELEASE_TRIGGER_EXECUTOR_NAME = "release-trigger";
    public static final String QUARTZ_JOB_EXECUTOR_NAME = "quartz-job-executor";
    public static final String TIMEOUT_EXECUTOR_NAME = "backpressure-timeout-executor";
    public static final String POLLING_EXECUTOR_NAME = "polling";
    public static final String LOG_FLUSH_EXECUTOR_NAME = "log-flush-executor";
    public static final String AUXILIARY_EXECUTOR_NAME = "auxiliary";
    public static final String PRE_ARCHIVING_EXECUTOR_NAME = "pre-archiving";
    public static final String SSE_EVENTS_EXECUTOR_NAME = "sse-events";
}
