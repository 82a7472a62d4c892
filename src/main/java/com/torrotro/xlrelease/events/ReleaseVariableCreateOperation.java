/*
 * Records the creation of a release variable; nothing but the variable, and no events.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

public class ReleaseVariableCreateOperation extends VariableCreateOperation {
    public ReleaseVariableCreateOperation(Variable variable) {
        super(variable);
    }
}
