/*
 * Abstract base for executors of BaseScriptTask subtypes. The constructor sets the WorkManager and
 * TaskRepository once, and subclasses reach them through protected fields.
 */
package com.torrotro.xlrelease.domain.tasks;

import com.torrotro.xlrelease.domain.BaseScriptTask;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.scheduler.WorkManager;

public abstract class BaseScriptTaskExecutor<T extends BaseScriptTask> implements TaskExecutor<T> {

    protected WorkManager workManager;
    protected TaskRepository taskRepository;

    protected BaseScriptTaskExecutor(WorkManager workManager, TaskRepository taskRepository) {
        this.workManager = workManager;
        this.taskRepository = taskRepository;
    }
}
