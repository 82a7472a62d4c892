/*
 * Checks that DefaultTaskUpdater, given only the blackout-postpone directive, ends a task's
 * postponement until its environments are reserved. The updater must then give the task back the
 * start date it had before the postponement. The updater's private dependencies are set by
 * reflection to mocks. The check runs twice, once with and once without permission to update every
 * property, and both runs must give the same result.
 */
package com.torrotro.xlrelease.domain.tasks.task;

import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.security.TaskGranularPermissions;
import com.torrotro.xlrelease.service.TaskConcurrencyService;

import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import static com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective.UPDATE_TASK_BLACKOUT_POSTPONE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/** DefaultTaskUpdater: turning the attribute check off resets a task postponed until its environments are reserved. */
class DefaultTaskUpdaterTest {
    /**
     * The start the task had before it was postponed; only the order of the two instants matters
     * here.
     */
    private static final Date PLANNED = new Date(1_000_000L);
    /**
     * The later start that the client sends back for a postponed task.
     */
    private static final Date POSTPONED = new Date(9_000_000L);

    @Test
    void turningTheAttributeCheckOffRestoresTheStoredStartDate() {
        // Both answers of hasDirectiveToUpdateAllProperties must give the same result, so the
        // restore cannot depend on that permission.
        for (boolean allProperties : new boolean[]{false, true}) {
            TaskGranularPermissions permissions = mock(TaskGranularPermissions.class);
            when(permissions.hasDirectiveToUpdateAllProperties(any(), any())).thenReturn(allProperties);
            DefaultTaskUpdater updater = new DefaultTaskUpdater();
            // These names must match the updater's private field names; a rename fails only when
            // the test runs.
            ReflectionTestUtils.setField(updater, "taskGranularPermissions", permissions);
            ReflectionTestUtils.setField(updater, "taskConcurrencyService", mock(TaskConcurrencyService.class));
            Task original = task();
            // Only the original has the attribute check on, the postponement flag set and the
            // stored start date, while the updated task from task() has none of these.
            original.setCheckAttributes(true);
            original.setPostponedUntilEnvironmentsAreReserved(true);
            original.setOriginalScheduledStartDate(PLANNED);
            Task updated = task();

            // The updater is given only the blackout-postpone directive.
            updater.update(original, updated, Set.of(UPDATE_TASK_BLACKOUT_POSTPONE));

            // The assertions read the original, which the updater changes in place. Its start goes
            // from 9,000,000 ms back to 1,000,000 ms, and the stored original start is cleared, so
            // a second reset has nothing to restore.
            assertFalse(original.isPostponedUntilEnvironmentsAreReserved());
            assertEquals(PLANNED, original.getScheduledStartDate(), "all properties: " + allProperties);
            assertNull(original.getOriginalScheduledStartDate());
        }
    }

    /** A task of a release, as the client sends it back: postponed start, no original start date. */
    private static Task task() {
        // The task is linked to a phase, and the phase to a release, so the task can reach both.
        Release release = new Release();
        release.setId("Applications/Folder1/Release1");
        Phase phase = new Phase();
        phase.setId(release.getId() + "/Phase1");
        phase.setRelease(release);
        Task task = new Task();
        task.setId(phase.getId() + "/Task1");
        phase.addTask(task, 0);
        task.setScheduledStartDate(POSTPONED);
        return task;
    }
}
