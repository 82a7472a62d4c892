package com.torrotro.xlrelease.scheduler;

import com.torrotro.xlrelease.spring.configuration.ExecutorNames;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.security.concurrent.DelegatingSecurityContextRunnable;
import org.springframework.stereotype.Component;

/**
 * Runs the work of task executions (scripts and other automated work) on the task execution pool,
 * away from the thread that started the task. Queued jobs ({@link JobType}) go QUEUED → RESERVED
 * (a worker took it) → RUNNING, and are forgotten once done; a job whose work throws is FAILED. A
 * job of the same kind for the same task and execution that still waits is not queued twice.
 */
@Component
public class WorkManager {
    private static final Logger logger = LoggerFactory.getLogger(WorkManager.class);

    private final AsyncTaskExecutor taskExecutionExecutor;
    private final RestartableScheduledExecutorService delayExecutor;
    // The jobs that wait for a worker
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();

    public WorkManager(@Qualifier(ExecutorNames.TASK_EXECUTION_EXECUTOR_NAME) AsyncTaskExecutor taskExecutionExecutor,
                       @Lazy @Qualifier(ExecutorNames.AUXILIARY_EXECUTOR_NAME) RestartableScheduledExecutorService delayExecutor) {
        this.taskExecutionExecutor = taskExecutionExecutor;
        this.delayExecutor = delayExecutor;
    }

    public Future<?> submit(Runnable work) {
        return taskExecutionExecutor.submit(work);
    }

    /** Queues the job, run as the current user. */
    public Job queue(JobType type, String taskId, String executionId, Runnable work) {
        return queue(type, taskId, executionId, work, 0);
    }

    /** Queues the job to run after the delay (in milliseconds). */
    public Job queue(JobType type, String taskId, String executionId, Runnable work, long delayMillis) {
        Job job = new Job(type, taskId, executionId);
        Job waiting = jobs.putIfAbsent(key(job), job);
        if (waiting != null) {
            logger.debug("{} is queued already", waiting);
            return waiting;
        }
        Runnable run = new DelegatingSecurityContextRunnable(() -> run(job, work));
        if (delayMillis > 0) {
            delayExecutor.schedule(() -> taskExecutionExecutor.submit(run), delayMillis, TimeUnit.MILLISECONDS);
        } else {
            taskExecutionExecutor.submit(run);
        }
        return job;
    }

    private void run(Job job, Runnable work) {
        job.setStatus(JobStatus.RESERVED);
        jobs.remove(key(job), job);
        try {
            job.setStatus(JobStatus.RUNNING);
            logger.debug("Running {}", job);
            work.run();
        } catch (RuntimeException e) {
            job.setStatus(JobStatus.FAILED);
            logger.error("{} failed", job, e);
        }
    }

    private static String key(Job job) {
        return job.getType() + ":" + job.getTaskId() + ":" + job.getExecutionId();
    }
}
