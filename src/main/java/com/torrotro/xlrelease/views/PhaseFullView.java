/*
 * Extends the shared plan item fields with a phase's status, color and the full views of its
 * tasks; it is the phase type that ReleaseFullView puts in its phase list.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.status.PhaseStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * A phase with the full views of its tasks.
 */
public class PhaseFullView extends PlanItemFullView {
    private PhaseStatus status;
    private String color;
    /**
     * Starts as an empty list, so a phase filled without setTasks writes an empty tasks array;
     * setTasks can still replace it with null.
     */
    private List<TaskFullView> tasks = new ArrayList<>();

    public PhaseStatus getStatus() {
        return status;
    }

    public void setStatus(PhaseStatus status) {
        this.status = status;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public List<TaskFullView> getTasks() {
        return tasks;
    }

    public void setTasks(List<TaskFullView> tasks) {
        this.tasks = tasks;
    }
}
