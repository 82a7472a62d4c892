/*
 * Extends the full plan item view with a phase's status, its color, its task overviews and three
 * task counters. The counters start at zero and change only through their setters; nothing here
 * derives them from the task list.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.status.PhaseStatus;

import java.util.List;

public class PhaseOverviewView extends PlanItemFullView {

    /**
     * Primitive ints set to zero, so an unset count reads as 0, never null.
     */
    private int taskFailureCount = 0;
    private int taskFlaggedCount = 0;
    private int taskDelayCount = 0;
    /**
     * Null until setTasks is called.
     */
    private List<TaskOverviewView> tasks;
    private PhaseStatus status;
    /**
     * Protected, so subclasses can set the color directly.
     */
    protected String color;

    public List<TaskOverviewView> getTasks() {
        return tasks;
    }

    public void setTasks(final List<TaskOverviewView> tasks) {
        this.tasks = tasks;
    }

    public PhaseStatus getStatus() {
        return status;
    }

    public void setStatus(final PhaseStatus status) {
        this.status = status;
    }

    public int getTaskFailureCount() {
        return taskFailureCount;
    }

    public void setTaskFailureCount(final int taskFailureCount) {
        this.taskFailureCount = taskFailureCount;
    }

    public int getTaskFlaggedCount() {
        return taskFlaggedCount;
    }

    public void setTaskFlaggedCount(final int taskFlaggedCount) {
        this.taskFlaggedCount = taskFlaggedCount;
    }

    public int getTaskDelayCount() {
        return taskDelayCount;
    }

    public void setTaskDelayCount(final int taskDelayCount) {
        this.taskDelayCount = taskDelayCount;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
