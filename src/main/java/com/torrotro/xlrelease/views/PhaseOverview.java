/*
 * Holds one phase as shown in a release's phase list: its id, title, color, status and two task
 * counts, all filled through setters with no checks between them.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdSerializer;

import tools.jackson.databind.annotation.JsonSerialize;

/**
 * A phase in the phase list of a release, with its task counts.
 */
public class PhaseOverview {
    /**
     * Only a serializer is set, so the id is written through DomainIdSerializer but read with
     * default handling, unlike GateConditionView, which has both.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    private String id;
    private String title;
    private String color;
    private PhaseStatus status;
    /**
     * Both counts are long and default to 0; no setter checks that tasksCompleted stays at or
     * below totalTasks, or that either is non-negative.
     */
    private long totalTasks;
    private long tasksCompleted;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public PhaseStatus getStatus() {
        return status;
    }

    public void setStatus(PhaseStatus status) {
        this.status = status;
    }

    public long getTotalTasks() {
        return totalTasks;
    }

    public void setTotalTasks(long totalTasks) {
        this.totalTasks = totalTasks;
    }

    public long getTasksCompleted() {
        return tasksCompleted;
    }

    public void setTasksCompleted(long tasksCompleted) {
        this.tasksCompleted = tasksCompleted;
    }
}
