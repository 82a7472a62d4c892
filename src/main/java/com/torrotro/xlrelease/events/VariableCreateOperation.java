/*
 * Base type for variable creations recorded as operations; subclasses add the variable's scope and
 * any task id.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

/**
 * A script created a variable.
 */
public abstract class VariableCreateOperation implements XLReleaseOperation {
    private final Variable variable;

    protected VariableCreateOperation(Variable variable) {
        this.variable = variable;
    }

    public Variable variable() {
        return variable;
    }
}
