package com.torrotro.xlrelease.views;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Task;

/**
 * A new task: its title and type. The type is a task type (e.g. {@code xlrelease.GateTask}) or a script
 * definition type, which gives a custom script task running that script.
 */
public class TaskForm {
    private String title;
    private String taskType;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public Task toTask() {
        Checks.checkNotNull(taskType, "Task type is required");
        Task task = Type.valueOf(taskType).instanceOf(Type.valueOf(PythonScript.class))
                ? TaskBuilder.newCustomScript(taskType).build()
                : Task.fromType(taskType);
        task.setTitle(title);
        return task;
    }
}
