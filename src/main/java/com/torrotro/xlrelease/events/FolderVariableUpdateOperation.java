/*
 * Records a change to a folder variable as its before and after states, carrying a task id too; it
 * publishes no events.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

public class FolderVariableUpdateOperation extends VariableUpdateOperation {
    private final String taskId;

    public FolderVariableUpdateOperation(Variable original, Variable updated, String taskId) {
        super(original, updated);
        this.taskId = taskId;
    }

    public String taskId() {
        return taskId;
    }
}
