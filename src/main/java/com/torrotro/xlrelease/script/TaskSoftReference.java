package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.domain.Task;

import java.lang.ref.SoftReference;
import java.util.function.Function;

/**
 * A task handed to an executor without keeping it in memory: the task read when the work was
 * queued is used while the garbage collector leaves it, else the task is read again by its id.
 */
public class TaskSoftReference<T extends Task> {
    private final String taskId;
    private final Function<String, T> loader;
    private SoftReference<T> reference;

    public TaskSoftReference(T task, Function<String, T> loader) {
        this.taskId = task.getId();
        this.loader = loader;
        this.reference = new SoftReference<>(task);
    }

    public synchronized T get() {
        T task = reference.get();
        if (task == null) {
            task = loader.apply(taskId);
            reference = new SoftReference<>(task);
        }
        return task;
    }
}
