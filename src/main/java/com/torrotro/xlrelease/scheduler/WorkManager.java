package com.torrotro.xlrelease.scheduler;

import com.torrotro.xlrelease.spring.configuration.ExecutorNames;

import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * Runs the work of task executions (scripts and other automated work) on the task execution pool,
 * away from the thread that started the task.
 */
@Component
public class WorkManager {
    private final AsyncTaskExecutor taskExecutionExecutor;

    public WorkManager(@Qualifier(ExecutorNames.TASK_EXECUTION_EXECUTOR_NAME) AsyncTaskExecutor taskExecutionExecutor) {
        this.taskExecutionExecutor = taskExecutionExecutor;
    }

    public Future<?> submit(Runnable work) {
        return taskExecutionExecutor.submit(work);
    }
}
