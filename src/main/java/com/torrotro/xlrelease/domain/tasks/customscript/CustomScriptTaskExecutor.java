package com.torrotro.xlrelease.domain.tasks.customscript;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.tasks.BaseScriptTaskExecutor;
import com.torrotro.xlrelease.domain.tasks.script.ScriptTaskJobs;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.scheduler.JobType;
import com.torrotro.xlrelease.scheduler.WorkManager;
import com.torrotro.xlrelease.script.TaskSoftReference;
import com.torrotro.xlrelease.user.User;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Runs a started custom script task (a task type of a plugin) as a CUSTOM_SCRIPT_TASK job; a task
 * whose type is no longer known fails.
 */
@Component
public class CustomScriptTaskExecutor extends BaseScriptTaskExecutor<CustomScriptTask> {
    private final ScriptTaskJobs jobs;
    private final ReleaseActorService releaseActorService;

    public CustomScriptTaskExecutor(WorkManager workManager, TaskRepository taskRepository, ScriptTaskJobs jobs,
                                    @Lazy ReleaseActorService releaseActorService) {
        super(workManager, taskRepository);
        this.jobs = jobs;
        this.releaseActorService = releaseActorService;
    }

    @Override
    public Class<CustomScriptTask> getTaskClass() {
        return CustomScriptTask.class;
    }

    @Override
    public void execute(TaskSoftReference<CustomScriptTask> taskRef) {
        CustomScriptTask task = taskRef.get();
        if (task.isUnknown()) {
            releaseActorService.failTaskAsync(task.getId(), String.format("The type of task '%s' is not known", task.getTitle()), User.AUTHENTICATED_USER);
            return;
        }
        jobs.start(task, JobType.CUSTOM_SCRIPT_TASK, started -> jobs.runCustomScriptTask((CustomScriptTask) started));
    }
}
