/*
 * Builds DependencyNode views either from the title and id saved on an archived dependency or from
 * target data loaded by id through a DependencyTargetLoader. Spring injects the loader through an
 * instance setter, but it is kept in a static AtomicReference so that the static factory methods
 * can reach it. fromTarget and fromTargetId therefore work only after the component has been
 * wired; before that, get() returns null and the call fails with NullPointerException.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.DependencyTarget;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.repository.DependencyTargetLoader;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.views.DependencyNode;
import com.torrotro.xlrelease.views.Flag;

import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DependencyNodeFactory {

    private static final AtomicReference<DependencyTargetLoader> DEPENDENCY_TARGET_LOADER = new AtomicReference<>();

    @Autowired
    public void setDependencyTargetLoader(final DependencyTargetLoader dependencyTargetLoader) {
        DEPENDENCY_TARGET_LOADER.set(dependencyTargetLoader);
    }

    public static DependencyNode fromArchivedDependency(Dependency dependency) {
        DependencyNode node = new DependencyNode();
        // The id is set only when the archived target id is valid; otherwise the node keeps its
        // default id, while the archived flag and title are still copied.
        if (dependency.hasValidArchiveTargetId()) {
            node.setId(dependency.getArchivedTargetId());
        }
        node.setArchived(dependency.isArchived());
        node.setReleaseTitle(dependency.getArchivedTargetTitle());
        return node;
    }

    public static DependencyNode fromTarget(PlanItem item) {
        return fromTargetId(item.getId());
    }

    public static DependencyNode fromTargetId(String itemId) {
        // Each call loads the target's data afresh through the loader.
        return fromDependencyTarget(DEPENDENCY_TARGET_LOADER.get().getDependencyNodeData(itemId));
    }

    private static DependencyNode fromDependencyTarget(final DependencyTarget item) {
        DependencyNode dependencyNode = new DependencyNode();
        String itemId = item.targetId();

        dependencyNode.setId(itemId);
        // The release id is derived from the target id instead of being read from the loaded
        // target.
        dependencyNode.setReleaseId(Ids.releaseIdFrom(itemId));
        dependencyNode.setReleaseTitle(item.releaseTitle());

        dependencyNode.setPhaseId(item.phaseId());
        // The resolved phase and task titles are used, not raw ones, for the display fields.
        dependencyNode.setPhaseTitle(item.resolvedPhaseTitle());

        dependencyNode.setTaskId(item.taskId());
        dependencyNode.setTaskTitle(item.resolvedTaskTitle());

        dependencyNode.setStartDate(item.startDate());
        dependencyNode.setEndDate(item.endDate());
        dependencyNode.setScheduledStartDate(item.scheduledStartDate());
        dependencyNode.setDueDate(item.dueDate());

        // The release's flag status and comment are combined into a single Flag on the node.
        Flag releaseFlag = new Flag(item.releaseFlagStatus(), item.releaseFlagComment());
        dependencyNode.setFlag(releaseFlag);

        return dependencyNode;
    }
}
