/*
 * Records the deletion of a global variable, carrying a task id besides the variable; it publishes
 * no events.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

public class GlobalVariableDeleteOperation extends VariableDeleteOperation {
    private final String taskId;

    public GlobalVariableDeleteOperation(Variable variable, String taskId) {
        super(variable);
        this.taskId = taskId;
    }

    public String taskId() {
        return taskId;
    }
}
