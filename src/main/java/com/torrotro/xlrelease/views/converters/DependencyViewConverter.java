/*
 * Converts a Dependency into a DependencyView whose target is either a DependencyNode or a plain
 * target id string.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.views.DependencyNode;
import com.torrotro.xlrelease.views.DependencyView;
import com.torrotro.xlrelease.views.VariableOrDependencyView;

public class DependencyViewConverter {

    /**
     * Throwing here makes the class impossible to instantiate, even through reflection.
     */
    private DependencyViewConverter() { throw new IllegalStateException("Utility class");}

    public static DependencyView toDependencyView(Dependency dependency) {
        VariableOrDependencyView variableOrTarget;
        // The order of checks matters. Archived dependencies are handled first and use their saved
        // data with no loading. Next, variable targets and unresolved targets that have an id are
        // passed as the raw id. Only then is a resolved target loaded into a node. Anything left
        // over gets an empty node.
        if (dependency.isArchived()) {
            DependencyNode dependencyNode = DependencyNodeFactory.fromArchivedDependency(dependency);
            variableOrTarget = new VariableOrDependencyView(dependencyNode);
        } else if (dependency.hasVariableTarget() || (!dependency.hasResolvedTarget() && dependency.getTargetId() != null)) {
            variableOrTarget = new VariableOrDependencyView(dependency.getTargetId());
        } else if (dependency.hasResolvedTarget()) {
            DependencyNode dependencyNode = DependencyNodeFactory.fromTarget(dependency.getTarget());
            variableOrTarget = new VariableOrDependencyView(dependencyNode);
        } else {
            variableOrTarget = new VariableOrDependencyView(new DependencyNode());
        }

        return new DependencyView(dependency.getId(), variableOrTarget, dependency.isDone(), dependency.isArchived());
    }
}
