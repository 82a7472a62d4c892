/*
 * Hands a started script task to ScriptTaskJobs. That queues a SCRIPT_TASK job, after a facet
 * check when one applies, and the job runs the script only if the task still runs that execution.
 * The base executor gets the work manager and the repository.
 */
package com.torrotro.xlrelease.domain.tasks.script;

import com.torrotro.xlrelease.domain.ScriptTask;
import com.torrotro.xlrelease.domain.tasks.BaseScriptTaskExecutor;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.scheduler.JobType;
import com.torrotro.xlrelease.scheduler.WorkManager;
import com.torrotro.xlrelease.script.TaskSoftReference;

import org.springframework.stereotype.Component;

/**
 * Runs a started Jython script task as a SCRIPT_TASK job (see {@link ScriptTaskJobs}).
 */
@Component
public class ScriptTaskExecutor extends BaseScriptTaskExecutor<ScriptTask> {
    private final ScriptTaskJobs jobs;

    public ScriptTaskExecutor(WorkManager workManager, TaskRepository taskRepository, ScriptTaskJobs jobs) {
        super(workManager, taskRepository);
        this.jobs = jobs;
    }

    @Override
    public Class<ScriptTask> getTaskClass() {
        return ScriptTask.class;
    }

    @Override
    public void execute(TaskSoftReference<ScriptTask> task) {
        // The lambda receives the task as reloaded when the job runs, not task.get(), and the cast
        // is needed because that reload is typed as Task.
        jobs.start(task.get(), JobType.SCRIPT_TASK, started -> jobs.runScriptTask((ScriptTask) started));
    }
}
