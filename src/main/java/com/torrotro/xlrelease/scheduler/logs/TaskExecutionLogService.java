package com.torrotro.xlrelease.scheduler.logs;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.service.SseService;
import com.torrotro.xlrelease.views.TaskExecutionLogView;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Service;

/**
 * The output of task executions (an execution is one run of an automated task, named by the task's
 * execution id), kept in memory while the server runs. Each time a script of the execution runs is a
 * job; the output of a job comes in chunks, as the script output writer flushes it. Following an
 * execution subscribes the user's event stream to the execution id: each new chunk goes to it as a "log" event.
 *
 * <p>The script engine's output handling reaches this service through {@link #instance()}: it calls
 * {@link #startJob} when a script of the execution starts and {@link #log} with each flushed chunk.
 */
@Service
public class TaskExecutionLogService {
    private static volatile TaskExecutionLogService instance;

    private final Map<String, List<Execution>> executionsByTask = new ConcurrentHashMap<>();
    private final Map<String, Execution> executions = new ConcurrentHashMap<>();
    private final SseService sseService;

    public TaskExecutionLogService(SseService sseService) {
        this.sseService = sseService;
        instance = this;
    }

    /** The service of the running server; null before it started. */
    public static TaskExecutionLogService instance() {
        return instance;
    }

    /** A script of the execution starts: its output is a new job, whose number is returned. */
    public long startJob(String taskId, String executionId) {
        Execution execution = execution(taskId, executionId);
        synchronized (execution) {
            execution.jobs.add(new ArrayList<>());
            execution.modifiedDate = System.currentTimeMillis();
            return execution.jobs.size() - 1;
        }
    }

    /** Adds output to the current job of the execution (the first job when none started). */
    public void log(String taskId, String executionId, String output) {
        Execution execution = execution(taskId, executionId);
        synchronized (execution) {
            if (execution.jobs.isEmpty()) {
                execution.jobs.add(new ArrayList<>());
            }
            execution.jobs.get(execution.jobs.size() - 1).add(output);
            execution.modifiedDate = System.currentTimeMillis();
        }
        sseService.send(Set.of(executionId), "log", output);
    }

    /** The execution is over: no more output comes. */
    public void finish(String executionId) {
        Execution execution = executions.get(executionId);
        if (execution != null) {
            synchronized (execution) {
                execution.endDate = System.currentTimeMillis();
            }
        }
    }

    public List<TaskExecutionLogView> fetchAllExecutions(String taskId) {
        List<TaskExecutionLogView> views = new ArrayList<>();
        for (Execution execution : executionsByTask.getOrDefault(taskId, List.of())) {
            synchronized (execution) {
                TaskExecutionLogView view = new TaskExecutionLogView();
                view.setId(execution.id);
                view.setExecutionNo(execution.number);
                view.setModifiedDate(execution.modifiedDate);
                view.setEndDate(execution.endDate);
                if (!execution.jobs.isEmpty()) {
                    view.setLastJob((long) execution.jobs.size() - 1);
                    view.setLastChunk(execution.jobs.get(execution.jobs.size() - 1).size() - 1);
                }
                views.add(view);
            }
        }
        return views;
    }

    /** Writes the log up to the chunk of the job (both counted from 0, both included). */
    public void fetch(String taskId, String executionId, OutputStream out, Long job, Long chunk) throws IOException {
        Execution execution = executions.get(executionId);
        if (execution == null || !execution.taskId.equals(taskId)) {
            throw new NotFoundException("No log of execution [%s] of task [%s]", executionId, taskId);
        }
        StringBuilder log = new StringBuilder();
        synchronized (execution) {
            for (int j = 0; j < execution.jobs.size() && j <= job; j++) {
                List<String> chunks = execution.jobs.get(j);
                for (int c = 0; c < chunks.size() && (j < job || c <= chunk); c++) {
                    log.append(chunks.get(c));
                }
            }
        }
        out.write(log.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void watch(String taskId, String executionId) {
        sseService.subscribeTopicToUser(executionId);
    }

    /** The follower is still there: the follow goes on. */
    public void pong(String executionId) {
        sseService.subscribeTopicToUser(executionId);
    }

    public void stopWatch(String executionId) {
        sseService.unsubscribeTopicToUser(executionId);
    }

    private Execution execution(String taskId, String executionId) {
        return executions.computeIfAbsent(executionId, id -> {
            List<Execution> ofTask = executionsByTask.computeIfAbsent(taskId, task -> new CopyOnWriteArrayList<>());
            Execution execution = new Execution(id, taskId, ofTask.size() + 1);
            ofTask.add(execution);
            return execution;
        });
    }

    private static final class Execution {
        private final String id;
        private final String taskId;
        private final int number;
        private final List<List<String>> jobs = new ArrayList<>();
        private Long modifiedDate;
        private Long endDate;

        private Execution(String id, String taskId, int number) {
            this.id = id;
            this.taskId = taskId;
            this.number = number;
            this.modifiedDate = System.currentTimeMillis();
        }
    }
}
