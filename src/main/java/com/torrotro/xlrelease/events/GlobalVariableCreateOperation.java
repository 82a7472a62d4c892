/*
 * Records the creation of a global variable, carrying a task id besides the variable; it publishes
 * no events.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

public class GlobalVariableCreateOperation extends VariableCreateOperation {
    private final String taskId;

    public GlobalVariableCreateOperation(Variable variable, String taskId) {
        super(variable);
        this.taskId = taskId;
    }

    public String taskId() {
        return taskId;
    }
}
