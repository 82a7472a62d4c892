/*
 * Builds three PlanItemView summaries from a task and its release: the task, the phase taken from
 * task.getPhase(), and the release. It also records the release's archived flag, and all of these
 * are fixed at construction.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;

/**
 * A task with the phase and the release it is in.
 */
public class TaskReleaseView {
    private final PlanItemView task;
    private final PlanItemView phase;
    private final PlanItemView release;
    private final boolean archived;

    public TaskReleaseView(Task task, Release release) {
        this.task = new PlanItemView(task);
        // The phase comes from the task itself, not from the release argument; the constructor
        // does not compare the two.
        this.phase = new PlanItemView(task.getPhase());
        this.release = new PlanItemView(release);
        this.archived = release.isArchived();
    }

    public PlanItemView getTask() {
        return task;
    }

    public PlanItemView getPhase() {
        return phase;
    }

    public PlanItemView getRelease() {
        return release;
    }

    public boolean isArchived() {
        return archived;
    }
}
