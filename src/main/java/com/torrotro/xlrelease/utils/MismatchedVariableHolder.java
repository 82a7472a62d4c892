/*
 * Pairs a source variable with a target variable. Both are set once in the constructor, with no
 * null checks, and there are no setters.
 */
package com.torrotro.xlrelease.utils;

import com.torrotro.xlrelease.domain.variables.Variable;

public class MismatchedVariableHolder {

    private Variable sourceVariable;
    private Variable targetVariable;

    public MismatchedVariableHolder(Variable sourceVariable, Variable targetVariable) {
        this.sourceVariable = sourceVariable;
        this.targetVariable = targetVariable;
    }
    public Variable getSourceVariable() {
        return sourceVariable;
    }

    public Variable getTargetVariable() {
        return targetVariable;
    }
}
