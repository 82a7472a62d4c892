package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.variable.VariableHelper;

/**
 * A gate's dependency on a release, phase or task. The target id is entered as an id or as a
 * variable; resolving it sets the target. When the target's release is archived, the dependency
 * keeps its id and title and whether it was done.
 */
@Metadata(description = "A dependency of a gate on a release, a phase or a task.")
public class Dependency extends BaseConfigurationItem {
    @Property(description = "Id of the target, or a variable that gives it.")
    protected String targetId;
    @Property(description = "The release, phase or task the gate waits for, once resolved.")
    protected PlanItem target;
    @Property(hidden = true)
    protected String archivedTargetId;
    @Property(hidden = true)
    protected String archivedTargetTitle;
    /** The target was done when its release was archived. */
    @Property(hidden = true)
    protected boolean archivedTargetDone;

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public PlanItem getTarget() {
        return target;
    }

    public void setTarget(PlanItem target) {
        this.target = target;
    }

    public boolean hasResolvedTarget() {
        return target != null;
    }

    public boolean hasVariableTarget() {
        return targetId != null && VariableHelper.containsVariables(targetId);
    }

    public String getArchivedTargetId() {
        return archivedTargetId;
    }

    public void setArchivedTargetId(String archivedTargetId) {
        this.archivedTargetId = archivedTargetId;
    }

    public String getArchivedTargetTitle() {
        return archivedTargetTitle;
    }

    public void setArchivedTargetTitle(String archivedTargetTitle) {
        this.archivedTargetTitle = archivedTargetTitle;
    }

    public boolean isArchivedTargetDone() {
        return archivedTargetDone;
    }

    public void setArchivedTargetDone(boolean archivedTargetDone) {
        this.archivedTargetDone = archivedTargetDone;
    }

    /** The target's release has been archived. */
    public boolean isArchived() {
        return archivedTargetId != null || archivedTargetTitle != null;
    }

    /** The archived target id is a real id, not blank nor a variable. */
    public boolean hasValidArchiveTargetId() {
        return archivedTargetId != null && !archivedTargetId.isBlank() && !VariableHelper.containsVariables(archivedTargetId);
    }

    /** The target finished: a completed release, a completed or skipped phase, a completed or skipped task. */
    public boolean isDone() {
        if (isArchived()) {
            return archivedTargetDone;
        }
        if (target instanceof Release release) {
            return release.getStatus() == ReleaseStatus.COMPLETED;
        }
        if (target instanceof Phase phase) {
            return phase.getStatus() != null && phase.getStatus().isOneOf(PhaseStatus.COMPLETED, PhaseStatus.SKIPPED);
        }
        if (target instanceof Task task) {
            return task.getStatus() != null && task.getStatus().isOneOf(TaskStatus.COMPLETED, TaskStatus.COMPLETED_IN_ADVANCE,
                    TaskStatus.SKIPPED, TaskStatus.SKIPPED_IN_ADVANCE);
        }
        return false;
    }

    /** The target can no longer be done: its release was aborted, or archived without it done. */
    public boolean isAborted() {
        if (isArchived()) {
            return !archivedTargetDone;
        }
        Release release = getTargetRelease();
        return release != null && release.getStatus() == ReleaseStatus.ABORTED;
    }

    /** Title of the release of the target. */
    public String getTargetReleaseTitle() {
        if (isArchived()) {
            return archivedTargetTitle;
        }
        Release release = getTargetRelease();
        return release == null ? targetId : release.getTitle();
    }

    private Release getTargetRelease() {
        if (target instanceof Release release) {
            return release;
        }
        if (target instanceof Phase phase) {
            return phase.getRelease();
        }
        if (target instanceof Task task) {
            return task.getRelease();
        }
        return null;
    }
}
