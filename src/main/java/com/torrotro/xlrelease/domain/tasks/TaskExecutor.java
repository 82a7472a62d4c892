/*
 * Contract for running one kind of task: getTaskClass names the supported class, and execute,
 * unless overridden, throws IllegalStateException.
 */
package com.torrotro.xlrelease.domain.tasks;

import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.script.TaskSoftReference;

public interface TaskExecutor<T extends Task> {

    /**
     * @return the Task class the TaskExecutor is supporting
     */
    Class<? extends T> getTaskClass();

    default void execute(TaskSoftReference<T> task){
        throw new IllegalStateException("You should implement execute method");
    }
}
