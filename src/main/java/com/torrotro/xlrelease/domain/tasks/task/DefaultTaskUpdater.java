/*
 * Applies an edit to a stored task by copying chosen properties from an updated copy onto the
 * original, each group of properties gated by the given update directives or by a release-wide
 * permission to update all properties. update hands off to updateAll, which first runs the
 * concurrency check and the validators, then calls one helper per property group, each reporting
 * whether it copied anything. Only when some group changed are the last-modified details refreshed
 * and the original recorded in the returned Changes. Precondition, precondition type and failure
 * handler use separate directives for templates and for other releases.
 */
package com.torrotro.xlrelease.domain.tasks.task;

import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.recover.TaskRecoverOp;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateValidator;
import com.torrotro.xlrelease.domain.tasks.TaskUpdater;
import com.torrotro.xlrelease.security.TaskGranularPermissions;
import com.torrotro.xlrelease.service.TaskConcurrencyService;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective.*;

@Component
public class DefaultTaskUpdater implements TaskUpdater {

    /**
     * Optional injection: with no validator beans the field keeps its empty list, so updateAll
     * simply runs no validation.
     */
    @Autowired(required = false)
    private List<TaskUpdateValidator> validators = Collections.emptyList();

    @Autowired
    private TaskGranularPermissions taskGranularPermissions;

    @Autowired
    protected TaskConcurrencyService taskConcurrencyService;

    @Override
    public Class<? extends Task> getTaskClass() {
        return Task.class;
    }

    @Override
    public Changes update(Task original, final Task updated, Set<TaskUpdateDirective> updateDirectives) {
        return updateAll(original, updated, updateDirectives);
    }

    private Changes updateAll(Task original, Task updated, Set<TaskUpdateDirective> updateDirectives) {
        // The concurrency check and the validators run before any field of original is touched.
        taskConcurrencyService.checkConcurrentModification(original, updated, updateDirectives);
        validators.forEach(v -> v.checkTask(original, updated));
        Changes changes = new Changes();
        boolean didUpdateHappen = false;

        // Team, watchers, variable mapping and owner have no directive of their own and change
        // only under the all-properties permission; the owner is written only when it differs.
        if (hasDirectiveToUpdateAllProperties(original, updateDirectives)) {
            original.setTeam(updated.getTeam());
            original.setWatchers(updated.getWatchers());
            updateVariableMapping(original, updated);
            if (!Objects.equals(original.getOwner(), updated.getOwner())) {
                original.setOwner(updated.getOwner());
            }

            didUpdateHappen = true;
        }

        // Each helper sits on the left of || so it always runs; with the flag first, a true value
        // would short-circuit and skip every later group.
        didUpdateHappen = updateTaskTags(original, updated, updateDirectives) || didUpdateHappen;
        didUpdateHappen = updateTaskPostponeDuringBlackout(original, updated, updateDirectives) || didUpdateHappen;
        didUpdateHappen = updateTaskDates(original, updated, updateDirectives) || didUpdateHappen;
        didUpdateHappen = updateTaskFlag(original, updated, updateDirectives) || didUpdateHappen;
        didUpdateHappen = updateTaskDescriptionAndTitle(original, updated, updateDirectives) || didUpdateHappen;
        didUpdateHappen = updateTaskFailureHandler(original, updated, updateDirectives) || didUpdateHappen;
        didUpdateHappen = updateTaskPrecondition(original, updated, updateDirectives) || didUpdateHappen;
        didUpdateHappen = updateTaskPreconditionType(original, updated, updateDirectives) || didUpdateHappen;

        // When no group changed, the returned Changes stays empty and the last-modified details
        // are left as they were.
        if (didUpdateHappen) {
            taskConcurrencyService.updateLastModifiedDetails(original);
            changes.update(original);
        }
        return changes;
    }

    /**
     * Makes original's mapping equal updated's while keeping original's map object: keys missing
     * from updated are removed, then the rest are added or overwritten, so {a:1, b:2} with updated
     * {b:3, c:4} becomes {b:3, c:4}.
     */
    protected void updateVariableMapping(Task original, Task updated) {
        original.getVariableMapping().keySet().removeIf(k -> !updated.getVariableMapping().containsKey(k));
        original.getVariableMapping().putAll(updated.getVariableMapping());
    }

    /**
     * Three ways in: a non-template release with UPDATE_TASK_PRECONDITION, a template with
     * UPDATE_TEMPLATE_TASK_PRECONDITION, or the all-properties permission; the precondition type
     * and failure handler are gated the same way with their own directives.
     */
    private boolean updateTaskPrecondition(Task original, Task updated, Set<TaskUpdateDirective> updateDirectives) {
        if ((!original.getRelease().isTemplate() && updateDirectives.contains(UPDATE_TASK_PRECONDITION)) ||
            (original.getRelease().isTemplate() && updateDirectives.contains(UPDATE_TEMPLATE_TASK_PRECONDITION)) ||
            hasDirectiveToUpdateAllProperties(original, updateDirectives)) {
            original.setPrecondition(updated.getPrecondition());
            return true;
        }

        return false;
    }

    private boolean updateTaskPreconditionType(Task original, Task updated, Set<TaskUpdateDirective> updateDirectives) {
        if ((!original.getRelease().isTemplate() && updateDirectives.contains(UPDATE_TASK_PRECONDITION_TYPE)) ||
            (original.getRelease().isTemplate() && updateDirectives.contains(UPDATE_TEMPLATE_TASK_PRECONDITION_TYPE)) ||
            hasDirectiveToUpdateAllProperties(original, updateDirectives)) {
            original.setPreconditionType(updated.getPreconditionType());
            return true;
        }

        return false;
    }

    private boolean updateTaskFailureHandler(Task original, Task updated, Set<TaskUpdateDirective> updateDirectives) {
        if ((!original.getRelease().isTemplate() && updateDirectives.contains(UPDATE_TASK_FAILURE_HANDLER)) ||
            (original.getRelease().isTemplate() && updateDirectives.contains(UPDATE_TEMPLATE_TASK_FAILURE_HANDLER)) ||
            hasDirectiveToUpdateAllProperties(original, updateDirectives)) {
            original.setFailureHandler(updated.getFailureHandler());
            original.setTaskFailureHandlerEnabled(updated.isTaskFailureHandlerEnabled());

            TaskRecoverOp taskRecoverOp;
            // An enabled handler without a recover operation defaults to SKIP_TASK; otherwise
            // updated's operation is copied as is, which may be null when the handler is disabled.
            if (updated.isTaskFailureHandlerEnabled() && updated.getTaskRecoverOp() == null) {
                taskRecoverOp = TaskRecoverOp.SKIP_TASK;
            } else {
                taskRecoverOp = updated.getTaskRecoverOp();
            }

            original.setTaskRecoverOp(taskRecoverOp);
            return true;
        }
        return false;
    }

    /**
     * Decided by the granular permissions from original's release id and the directives; every
     * property group accepts this as an alternative to its own directive.
     */
    protected boolean hasDirectiveToUpdateAllProperties(final Task original, final Set<TaskUpdateDirective> updateDirectives) {
        return taskGranularPermissions.hasDirectiveToUpdateAllProperties(original.getRelease().getId(), updateDirectives);
    }

    private boolean updateTaskTags(Task original, Task updated, Set<TaskUpdateDirective> updateDirectives) {
        if (!updateDirectives.contains(UPDATE_TASK_TAGS) && !hasDirectiveToUpdateAllProperties(original, updateDirectives)) {
            return false;
        }

        original.setTags(updated.getTags());
        return true;
    }

    private boolean updateTaskDates(Task original, Task updated, Set<TaskUpdateDirective> updateDirectives) {
        if (!updateDirectives.contains(UPDATE_TASK_DATES) && !hasDirectiveToUpdateAllProperties(original, updateDirectives)) {
            return false;
        }

        // Must run before updateDates, because it compares original's old due date with updated's.
        resetDueSoonAndOverdueNotifications(original, updated);
        original.updateDates(updated.getScheduledStartDate(), updated.getDueDate(), updated.getPlannedDuration());
        original.setWaitForScheduledStartDate(updated.isWaitForScheduledStartDate());
        return true;
    }

    /**
     * Clears a sent notification flag only when the due date changed and updated is no longer in
     * that state, so the notice can go out again: with overdueNotified true and a new due date for
     * which updated.isOverdue() is false, the flag is reset, while an equal due date keeps both
     * flags whatever their state.
     */
    private void resetDueSoonAndOverdueNotifications(final Task original, final Task updated) {
        boolean dueDateChanged = !Objects.equals(original.getDueDate(), updated.getDueDate());
        boolean overdueShouldBeNotifiedAgain = original.isOverdueNotified() && !updated.isOverdue();
        boolean dueSoonShouldBeNotifiedAgain = original.isDueSoonNotified() && !updated.isDueSoon();
        if (dueDateChanged) {
            if (overdueShouldBeNotifiedAgain) {
                original.setOverdueNotified(false);
            }
            if (dueSoonShouldBeNotifiedAgain) {
                original.setDueSoonNotified(false);
            }
        }
    }

    /**
     * Flag status and comment are copied together under UPDATE_TASK_FLAG or the all-properties
     * permission.
     */
    private boolean updateTaskFlag(Task original, Task updated, Set<TaskUpdateDirective> updateDirectives) {
        if (!updateDirectives.contains(UPDATE_TASK_FLAG) && !hasDirectiveToUpdateAllProperties(original, updateDirectives)) {
            return false;
        }

        original.setFlagStatus(updated.getFlagStatus());
        original.setFlagComment(updated.getFlagComment());
        return true;
    }

    private boolean updateTaskDescriptionAndTitle(Task original, Task updated, Set<TaskUpdateDirective> updateDirectives) {
        if (!updateDirectives.contains(UPDATE_TASK_DESCRIPTION_AND_TITLE) && !hasDirectiveToUpdateAllProperties(original, updateDirectives)) {
            return false;
        }

        original.setTitle(updated.getTitle());
        original.setDescription(updated.getDescription());
        return true;
    }

    /**
     * Returns true whenever allowed, even if nothing differs; the reset below applies only when
     * check attributes goes from on to off on a task still postponed until environments are
     * reserved.
     */
    private boolean updateTaskPostponeDuringBlackout(Task original, Task updated, Set<TaskUpdateDirective> updateDirectives) {
        if (!updateDirectives.contains(UPDATE_TASK_BLACKOUT_POSTPONE) &&
            !hasDirectiveToUpdateAllProperties(original, updateDirectives)) {
            return false;
        }

        // reset postponed task if check attributes is disabled
        if (original.isCheckAttributes() && !updated.isCheckAttributes() && original.isPostponedUntilEnvironmentsAreReserved()) {
            original.setPostponedUntilEnvironmentsAreReserved(false);

            // The stored start date is restored; the updated task gets it too, as updateTaskDates
            // runs later in updateAll and copies the dates from it.
            original.setScheduledStartDate(original.getOriginalScheduledStartDate());
            updated.setScheduledStartDate(original.getOriginalScheduledStartDate());
            original.setOriginalScheduledStartDate(null);
        }

        // Copied only after the reset test, which reads original's old checkAttributes; copying
        // first would make that test always false.
        original.setDelayDuringBlackout(updated.isDelayDuringBlackout());
        original.setCheckAttributes(updated.isCheckAttributes());
        return true;
    }
}
