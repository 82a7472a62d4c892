package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A task that asks a person for the values of release variables.
 */
@Metadata(description = "A task that asks for the values of release variables.")
public class UserInputTask extends Task {
    /** Release variables whose values the task asks for; references to the release's variables. */
    @Property
    protected List<Variable> variables = new ArrayList<>();

    public List<Variable> getVariables() {
        return variables;
    }

    public void removeVariable(String variableId) {
        variables.removeIf(variable -> variableId.equals(variable.getId()));
    }

    @Override
    public List<Variable> getInputVariables() {
        return variables;
    }

    /** The variables asked for, then the other release variables the task's texts use. */
    @Override
    public List<Variable> getReferencedVariables() {
        List<Variable> referenced = new ArrayList<>(variables);
        Set<String> keys = new LinkedHashSet<>();
        variables.forEach(variable -> keys.add(variable.getKey()));
        for (Variable variable : super.getReferencedVariables()) {
            if (keys.add(variable.getKey())) {
                referenced.add(variable);
            }
        }
        return referenced;
    }

    @Override
    public Set<String> getReferencedVariableKeys() {
        Set<String> keys = new LinkedHashSet<>();
        variables.forEach(variable -> keys.add(variable.getKey()));
        keys.addAll(super.getReferencedVariableKeys());
        return keys;
    }
}
