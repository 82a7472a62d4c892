package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * A task that holds other tasks. Its progress follows the tasks inside it, so it counts as
 * automated: no person completes it.
 */
@Metadata(virtual = true, description = "A task that groups other tasks.")
public abstract class TaskGroup extends Task implements TaskContainer {
    @Property(asContainment = true)
    protected List<Task> tasks = new ArrayList<>();

    protected TaskGroup() {
        automated = true;
    }

    @Override
    public List<Task> getTasks() {
        return tasks;
    }

    @Override
    public void addTask(Task task, int position) {
        tasks.add(position, task);
        task.setContainer(this);
    }

    /** The group itself, then the tasks inside it, nested groups included. */
    @Override
    public List<Task> getAllTasks() {
        List<Task> allTasks = super.getAllTasks();
        for (Task task : tasks) {
            allTasks.addAll(task.getAllTasks());
        }
        return allTasks;
    }

    @Override
    public boolean isTaskGroup() {
        return true;
    }

    /** The group may be skipped or retried only while none of its tasks is running work. */
    public boolean isSkippableOrRetriable() {
        return getAllTasks().stream()
                .filter(task -> task != this)
                .noneMatch(task -> task.isInProgress() || task.isPreconditionInProgress() || task.isFailureHandlerInProgress()
                        || task.isFacetInProgress() || task.isAbortScriptInProgress());
    }

    /** Resets the group and every task inside it. */
    @Override
    public void resetToPlanned() {
        super.resetToPlanned();
        tasks.forEach(Task::resetToPlanned);
    }
}
