/*
 * Records a change to the whole variable list of a release as its before and after lists. It keeps
 * the default toEvents, so publishing it gives no events.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.List;

/**
 * A script changed the variables of its release.
 */
public class ReleaseVariablesUpdateOperation implements XLReleaseOperation {
    /**
     * The lists are kept as given, not copied, so later changes to them show through.
     */
    private final List<Variable> original;
    private final List<Variable> updated;
    /**
     * Tells whether the change came from a script; this class only carries the flag.
     */
    private final boolean fromScript;

    public ReleaseVariablesUpdateOperation(List<Variable> original, List<Variable> updated, boolean fromScript) {
        this.original = original;
        this.updated = updated;
        this.fromScript = fromScript;
    }

    public List<Variable> original() {
        return original;
    }

    public List<Variable> updated() {
        return updated;
    }

    public boolean fromScript() {
        return fromScript;
    }
}
