package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

/**
 * What holds an ordered list of tasks: a phase or a task group.
 */
public interface TaskContainer extends ConfigurationItem {
    List<Task> getTasks();

    /** Inserts the task at the position and makes this its container. */
    void addTask(Task task, int position);
}
