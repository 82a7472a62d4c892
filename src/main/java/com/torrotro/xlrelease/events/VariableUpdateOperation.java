/*
 * Base type for variable changes recorded as operations. It holds the variable before the change
 * and after it, so listeners can compare the two.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

/**
 * A script changed a variable.
 */
public abstract class VariableUpdateOperation implements XLReleaseOperation {
    private final Variable original;
    private final Variable updated;

    protected VariableUpdateOperation(Variable original, Variable updated) {
        this.original = original;
        this.updated = updated;
    }

    public Variable original() {
        return original;
    }

    public Variable updated() {
        return updated;
    }
}
