package com.torrotro.xlrelease.scheduler;

public enum JobType {
    /**
     * The names are persisted or compared as text, so renaming a constant changes the stored
     * value.
     */
    CUSTOM_SCRIPT_TASK,
    NEXT_CUSTOM_SCRIPT_TASK,
    /**
     * A job to execute a standard script task
     */
    SCRIPT_TASK, 
    
    /**
     * A job to execute a CREATE_RELEASE_TASK 
     */
    CREATE_RELEASE_TASK,

    /**
     * A job to execute a NOTIFICATION_TASK
     */
    NOTIFICATION_TASK,
    /**
     * A job to execute a PRECONDITION
     */
    PRECONDITION,
    /**
     * A job to execute a FACET_CHECK
     */
    FACET_CHECK,
    /**
     * A job to execute a FAILURE_HANDLER
     */
    FAILURE_HANDLER,
    /**
     * A job to stop worker threads
     */
    STOP_WORKER_THREAD,
    /**
     * A job to fail another job
     */
    FAIL_JOB,


    CONTAINER_TASK;
}
