/*
 * Records the creation of a folder variable, carrying a task id besides the variable; it publishes
 * no events.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

public class FolderVariableCreateOperation extends VariableCreateOperation {
    private final String taskId;

    public FolderVariableCreateOperation(Variable variable, String taskId) {
        super(variable);
        this.taskId = taskId;
    }

    public String taskId() {
        return taskId;
    }
}
