package com.torrotro.xlrelease.service;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.ParallelGroup;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskContainer;
import com.torrotro.xlrelease.security.PermissionChecker;

import java.util.Objects;
import java.util.Set;

/**
 * The operations a locked task does not allow. A locked task (and a locked group, for the tasks it
 * holds) keeps its definition until someone with the lock permission unlocks it; running it
 * (completing, failing, retrying, commenting) is still allowed.
 */
public final class LockedTaskOperationChecks {
    /** What the server records on a task while it runs, and the lock itself: not a change of its definition. */
    private static final Set<String> EXECUTION_PROPERTIES = Set.of("locked", "status", "comments", "attachments", "startDate", "endDate",
            "failuresCount", "executionId", "statusLine", "overdueNotified", "dueSoonNotified", "flagStatus", "flagComment", "watchers",
            "postponedUntilEnvironmentsAreReserved", "originalScheduledStartDate");

    private LockedTaskOperationChecks() {
    }

    /** The definition of a task that was locked before the update may not change. */
    public static void checkTaskUpdate(Task original, Task updated) {
        if (!original.isLocked() || !updated.isLocked()) {
            return;
        }
        for (PropertyDescriptor property : original.getType().getDescriptor().getPropertyDescriptors()) {
            if (EXECUTION_PROPERTIES.contains(property.getName()) || property.isTransient()) {
                continue;
            }
            Preconditions.checkArgument(Objects.equals(property.get(original), property.get(updated)),
                    "Task '%s' is locked: its property '%s' can't be changed.", original.getTitle(), property.getName());
        }
    }

    public static void checkTaskTypeChange(Task task) {
        checkNotLocked(task, "its type can't be changed");
    }

    public static void checkUpdateTeams(Task task) {
        checkNotLocked(task, "its team can't be changed");
    }

    /** The owner of a locked task is changed only by someone allowed to lock tasks. */
    public static void checkUpdateOwner(Task task, String newOwner, PermissionChecker permissions) {
        if (task.isLocked() && !Objects.equals(task.getOwner(), newOwner)) {
            permissions.checkLockTaskPermission(task.getRelease().getId());
        }
    }

    public static void checkCompleteTaskInAdvance(Task task) {
        checkNotLocked(task, "it can't be completed in advance");
    }

    public static void checkSkipTask(Task task) {
        checkNotLocked(task, "it can't be skipped");
    }

    public static void checkCopyTask(Task task) {
        checkNotLocked(task, "it can't be copied");
    }

    public static void checkDeleteTask(Task task) {
        checkNotLocked(task, "it can't be deleted");
        checkContainerNotLocked(task.getContainer(), "its tasks can't be deleted");
    }

    public static void checkMoveTask(Task task, TaskContainer from, TaskContainer to) {
        checkNotLocked(task, "it can't be moved");
        checkContainerNotLocked(from, "its tasks can't be moved");
        checkContainerNotLocked(to, "tasks can't be moved into it");
    }

    public static void checkCreateTaskInContainer(TaskContainer container) {
        checkContainerNotLocked(container, "tasks can't be added to it");
    }

    public static void checkDeleteAttachment(Task task) {
        checkNotLocked(task, "its attachments can't be deleted");
    }

    public static void checkCreateGateCondition(GateTask gate) {
        checkNotLocked(gate, "conditions can't be added to it");
    }

    /** Ticking a condition of a locked gate is running it; changing its title is not allowed. */
    public static void checkUpdateGateCondition(GateTask gate, GateCondition original, GateCondition updated) {
        if (gate.isLocked() && updated.getTitle() != null) {
            Preconditions.checkArgument(Objects.equals(original.getTitle(), updated.getTitle()),
                    "Task '%s' is locked: its conditions can't be changed.", gate.getTitle());
        }
    }

    public static void checkDeleteGateCondition(GateTask gate) {
        checkNotLocked(gate, "its conditions can't be deleted");
    }

    public static void checkCreateTaskLink(ParallelGroup parallelGroup) {
        checkNotLocked(parallelGroup, "links can't be added to it");
    }

    public static void checkRemoveTaskLink(ParallelGroup parallelGroup) {
        checkNotLocked(parallelGroup, "its links can't be removed");
    }

    private static void checkContainerNotLocked(TaskContainer container, String what) {
        if (container instanceof Task group) {
            checkNotLocked(group, what);
        }
    }

    private static void checkNotLocked(Task task, String what) {
        Preconditions.checkArgument(task == null || !task.isLocked(), "Task '%s' is locked: %s.", task == null ? null : task.getTitle(), what);
    }
}
