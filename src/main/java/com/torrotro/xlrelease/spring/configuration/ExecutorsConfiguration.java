package com.torrotro.xlrelease.spring.configuration;

import com.torrotro.xlrelease.scheduler.RestartableScheduledExecutorService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The executors of the background work, one bean per name of {@link ExecutorNames}. Those that
 * schedule work (timeouts, polling, auxiliary work) are restartable scheduled executors, started
 * with the server, and also named as the services' constructor parameters that take them; the
 * others are thread pools.
 */
@Configuration
public class ExecutorsConfiguration {

    @Bean(name = ExecutorNames.TASK_EXECUTION_EXECUTOR_NAME)
    public ThreadPoolTaskExecutor taskExecutionExecutor() {
        return pool(ExecutorNames.TASK_EXECUTION_EXECUTOR_NAME, 32);
    }

    @Bean(name = ExecutorNames.RELEASE_TRIGGER_EXECUTOR_NAME)
    public ThreadPoolTaskExecutor releaseTriggerExecutor() {
        return pool(ExecutorNames.RELEASE_TRIGGER_EXECUTOR_NAME, 8);
    }

    @Bean(name = ExecutorNames.QUARTZ_JOB_EXECUTOR_NAME)
    public ThreadPoolTaskExecutor quartzJobExecutor() {
        return pool(ExecutorNames.QUARTZ_JOB_EXECUTOR_NAME, 8);
    }

    @Bean(name = ExecutorNames.LOG_FLUSH_EXECUTOR_NAME)
    public ThreadPoolTaskExecutor logFlushExecutor() {
        return pool(ExecutorNames.LOG_FLUSH_EXECUTOR_NAME, 2);
    }

    @Bean(name = ExecutorNames.PRE_ARCHIVING_EXECUTOR_NAME)
    public ThreadPoolTaskExecutor preArchivingExecutor() {
        return pool(ExecutorNames.PRE_ARCHIVING_EXECUTOR_NAME, 2);
    }

    @Bean(name = ExecutorNames.SSE_EVENTS_EXECUTOR_NAME)
    public ThreadPoolTaskExecutor sseEventsExecutor() {
        return pool(ExecutorNames.SSE_EVENTS_EXECUTOR_NAME, 4);
    }

    @Bean(name = {ExecutorNames.TIMEOUT_EXECUTOR_NAME, "timeoutExecutor"}, initMethod = "start", destroyMethod = "stop")
    public RestartableScheduledExecutorService timeoutExecutor() {
        return new RestartableScheduledExecutorService(ExecutorNames.TIMEOUT_EXECUTOR_NAME, 2);
    }

    @Bean(name = {ExecutorNames.POLLING_EXECUTOR_NAME, "pollingExecutor"}, initMethod = "start", destroyMethod = "stop")
    public RestartableScheduledExecutorService pollingExecutor() {
        return new RestartableScheduledExecutorService(ExecutorNames.POLLING_EXECUTOR_NAME, 2);
    }

    @Bean(name = {ExecutorNames.AUXILIARY_EXECUTOR_NAME, "auxiliaryExecutor"}, initMethod = "start", destroyMethod = "stop")
    public RestartableScheduledExecutorService auxiliaryExecutor() {
        return new RestartableScheduledExecutorService(ExecutorNames.AUXILIARY_EXECUTOR_NAME, 4);
    }

    /** Up to size threads, which end when idle; further work waits in the queue. */
    private static ThreadPoolTaskExecutor pool(String name, int size) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix(name + "-");
        executor.setCorePoolSize(size);
        executor.setMaxPoolSize(size);
        executor.setAllowCoreThreadTimeOut(true);
        executor.setDaemon(true);
        return executor;
    }
}
