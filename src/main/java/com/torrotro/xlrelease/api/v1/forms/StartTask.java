package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * The body of starting a waiting user input task: the task's variables with the values entered.
 */
public class StartTask {
    private List<Variable> variables = new ArrayList<>();

    public StartTask() {
    }

    public StartTask(List<Variable> variables) {
        this.variables = variables;
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }
}
