/*
 * Base type for variable deletions recorded as operations; subclasses add the variable's scope and
 * any task id.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

/**
 * A script deleted a variable.
 */
public abstract class VariableDeleteOperation implements XLReleaseOperation {
    private final Variable variable;

    protected VariableDeleteOperation(Variable variable) {
        this.variable = variable;
    }

    public Variable variable() {
        return variable;
    }
}
