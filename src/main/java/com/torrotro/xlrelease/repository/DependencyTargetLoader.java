/*
 * Looks up the target id among the live release documents and flattens the target, with its
 * enclosing phase and release, into a DependencyTarget that carries titles, the flag, ids and the
 * target's own four dates.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.DependencyTarget;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.repository.sql.ReleaseDocuments;

import org.springframework.stereotype.Component;

/**
 * Loads what the view of a dependency shows of its target, a release, phase or task of a live
 * release.
 */
@Component
public class DependencyTargetLoader {
    private final ReleaseDocuments documents;

    public DependencyTargetLoader(ReleaseDocuments documents) {
        this.documents = documents;
    }

    /** @throws com.torrotro.deployit.exception.NotFoundException when no live release holds the target */
    public DependencyTarget getDependencyNodeData(String targetId) {
        PlanItem target = documents.findPlanItem(targetId).orElseThrow(() -> ReleaseDocuments.notFound(targetId));
        // Each level is taken from the target when it is of that kind, else from the level below
        // it: a task gives its phase and that phase's release, a phase gives itself and its
        // release, and a release leaves phase and task null.
        Task task = target instanceof Task targetTask ? targetTask : null;
        Phase phase = target instanceof Phase targetPhase ? targetPhase : task != null ? task.getPhase() : null;
        Release release = target instanceof Release targetRelease ? targetRelease : phase != null ? phase.getRelease() : null;
        // The fields of a missing level are null, while the four dates always come from the target
        // itself, not from its phase or release.
        return new DependencyTarget(targetId,
                release == null ? null : release.getTitle(),
                release == null ? null : release.getFlagStatus(),
                release == null ? null : release.getFlagComment(),
                phase == null ? null : phase.getId(),
                phase == null ? null : phase.getTitle(),
                task == null ? null : task.getId(),
                task == null ? null : task.getTitle(),
                target.getScheduledStartDate(), target.getDueDate(), target.getStartDate(), target.getEndDate());
    }
}
