/*
 * A mutable task node for the release overview that adds status, display color and icon to what
 * PlanItemFullView holds. Its tasks field points to further nodes of the same type, so a task
 * group and its subtasks form a tree.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.status.TaskStatus;

import java.util.List;

/**
 * A task in the release overview; a task group holds its tasks.
 */
public class TaskOverviewView extends PlanItemFullView {
    private TaskStatus status;
    /**
     * Left null rather than empty, so a node whose tasks are never set carries no list; callers
     * should check for null before iterating.
     */
    private List<TaskOverviewView> tasks;
    private String color;
    private String customIconLocation;
    private String customIconClass;

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public List<TaskOverviewView> getTasks() {
        return tasks;
    }

    public void setTasks(List<TaskOverviewView> tasks) {
        this.tasks = tasks;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getCustomIconLocation() {
        return customIconLocation;
    }

    public void setCustomIconLocation(String customIconLocation) {
        this.customIconLocation = customIconLocation;
    }

    public String getCustomIconClass() {
        return customIconClass;
    }

    public void setCustomIconClass(String customIconClass) {
        this.customIconClass = customIconClass;
    }
}
