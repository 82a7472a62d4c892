/*
 * Records a change to a release variable as its before and after states; no events.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

public class ReleaseVariableUpdateOperation extends VariableUpdateOperation {
    public ReleaseVariableUpdateOperation(Variable original, Variable updated) {
        super(original, updated);
    }
}
