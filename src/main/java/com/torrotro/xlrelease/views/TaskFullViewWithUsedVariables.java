package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.Map;

/**
 * A task's full view with the string variables it refers to, by key; the view's fields stay at the top
 * level of the JSON.
 */
public class TaskFullViewWithUsedVariables {
    private final TaskFullView task;
    private final Map<String, String> usedVariables;

    public TaskFullViewWithUsedVariables(TaskFullView task, Map<String, String> usedVariables) {
        this.task = task;
        this.usedVariables = usedVariables;
    }

    @JsonUnwrapped
    public TaskFullView getTask() {
        return task;
    }

    public Map<String, String> getUsedVariables() {
        return usedVariables;
    }
}
