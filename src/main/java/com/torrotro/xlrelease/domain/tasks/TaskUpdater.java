package com.torrotro.xlrelease.domain.tasks;

import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Task;

import java.util.Set;

/**
 * Copies an update onto a stored task, for one task class; the directives tell which parts may
 * change.
 */
public interface TaskUpdater {

    /** The task class this updater is for; an updater for {@code Task.class} serves the others. */
    Class<? extends Task> getTaskClass();

    /** Changes the original task after the updated one and returns what changed. */
    Changes update(Task original, Task updated, Set<TaskUpdateDirective> updateDirectives);
}
