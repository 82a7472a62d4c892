/*
 * Records the deletion of a release variable; nothing but the variable, and no events.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

public class ReleaseVariableDeleteOperation extends VariableDeleteOperation {
    public ReleaseVariableDeleteOperation(Variable variable) {
        super(variable);
    }
}
