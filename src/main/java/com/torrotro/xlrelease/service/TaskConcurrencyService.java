/*
 * Detects conflicting edits to a task by comparing its stored last-modified user and timestamp
 * with those a client submitted, and stamps tasks with the current user and UTC time when they
 * change. A conflict needs both a last modifier other than the current user and a stored timestamp
 * newer than the submitted one. It raises an exception whose message names the modifier, by
 * profile full name where one exists, and how long ago the change happened.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.UserProfile;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.exception.LogFriendlyConcurrentModificationException;
import com.torrotro.xlrelease.repository.UserProfileRepository;

import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaskConcurrencyService {

    private final UserProfileRepository userProfileRepository;

    @Autowired
    public TaskConcurrencyService(UserProfileRepository userProfileRepository) {
        this.userProfileRepository = userProfileRepository;
    }

    /**
     * Rebuilds the attributes rather than editing them, keeping creator, creation time and
     * traceability id while setting the modifier to the current user and the time to now in UTC.
     */
    public void updateLastModifiedDetails(Task task) {
        task.set$ciAttributes(new CiAttributes(task.get$ciAttributes().getCreatedBy(),
            task.get$ciAttributes().getCreatedAt(),
            Permissions.getAuthenticatedUserName(),
            DateTime.now().withZone(DateTimeZone.UTC),
            task.get$ciAttributes().getScmTraceabilityDataId()));
    }

    /**
     * Skipped entirely unless the directives ask for verification; the submitted timestamp comes
     * from the updated task's own attributes.
     */
    public void checkConcurrentModification(final Task existingTask, final Task updatedTask, Set<TaskUpdateDirective> updateDirectives) {
        if (updateDirectives.contains(TaskUpdateDirective.UPDATE_VERIFY_CONCURRENT_MODIFICATION)) {

            CiAttributes existingTaskAttributes = existingTask.get$ciAttributes();
            CiAttributes updatedTaskAttributes = updatedTask.get$ciAttributes();
            if (isLastUpdatedByDifferentUser(existingTaskAttributes.getLastModifiedBy()) && isUpdatedTaskVersionOutdated(existingTaskAttributes.getLastModifiedAt(), updatedTaskAttributes.getLastModifiedAt())) {
                throw new LogFriendlyConcurrentModificationException(formatExceptionMessage(existingTaskAttributes));
            }
        }
    }

    public void checkConcurrentModification(final Task existingTask, DateTime modifiedAt) {
        CiAttributes existingTaskAttributes = existingTask.get$ciAttributes();
        if (isLastUpdatedByDifferentUser(existingTaskAttributes.getLastModifiedBy()) && isUpdatedTaskVersionOutdated(existingTaskAttributes.getLastModifiedAt(), modifiedAt)) {
            throw new LogFriendlyConcurrentModificationException(formatExceptionMessage(existingTaskAttributes));
        }
    }

    /**
     * A missing stored modifier counts as a different user; otherwise names are compared ignoring
     * case.
     */
    private boolean isLastUpdatedByDifferentUser (String originalModifiedBy) {
        if(originalModifiedBy == null) {
            return true;
        }
        return originalModifiedBy.compareToIgnoreCase(Permissions.getAuthenticatedUserName()) != 0;
    }

    /**
     * Outdated when the stored date is later than the submitted one, or when a stored date exists
     * but none was submitted; with no stored date it is never outdated. Example: stored 10:05,
     * submitted 10:00 gives true.
     */
    private boolean isUpdatedTaskVersionOutdated(DateTime originalModDate, DateTime updatedModDate) {
        return (originalModDate != null && updatedModDate != null) && originalModDate.isAfter(updatedModDate.withZone(DateTimeZone.UTC)) ||
            (originalModDate != null && updatedModDate == null);
    }

    /**
     * Only reached after isUpdatedTaskVersionOutdated returned true, which requires a stored
     * modification date, so the date read here is present.
     */
    private String formatExceptionMessage(CiAttributes ciAttributes) {
        return String.format("This task has been modified by %s %s ago. Refresh the task to see the most recent version and apply the changes.",
            getLastModifiedByUser(ciAttributes.getLastModifiedBy()),
            formatTimeSinceLastChange(ciAttributes.getLastModifiedAt().withZone(DateTimeZone.UTC)));
    }

    /**
     * Profiles are looked up by the lower-cased user name; the raw name is shown when no profile
     * exists or its full name is null or empty.
     */
    private String getLastModifiedByUser(String lastModifiedBy) {
        if(lastModifiedBy == null) {
            return "Unknown";
        }

        UserProfile userProfile = userProfileRepository.findById(lastModifiedBy.toLowerCase()).getOrElse(() -> null);
        return userProfile != null && userProfile.getFullName() != null && !userProfile.getFullName().isEmpty() ?
            userProfile.getFullName() : lastModifiedBy;
    }

    /**
     * Reports elapsed time in the largest unit whose threshold it passes, truncating the rest.
     * Example: 90,000 ms is at least a minute but under an hour, so 90,000 / 60,000 gives '1
     * minute(s)'.
     */
    private String formatTimeSinceLastChange(DateTime dateTime) {
        final long timeSinceLastUpdate = DateTime.now().withZone(DateTimeZone.UTC).getMillis() - dateTime.getMillis();
        if(timeSinceLastUpdate < 60 * 1000L) {
            return String.format("%d second(s)", timeSinceLastUpdate / (1000L));
        }
        if(timeSinceLastUpdate < 60 * 60 * 1000L) {
            return String.format("%d minute(s)", timeSinceLastUpdate / (60 * 1000L));
        }
        if(timeSinceLastUpdate < 24 * 60 * 60 * 1000L) {
            return String.format("%d hour(s)", timeSinceLastUpdate / (60 * 60 * 1000L));
        }
        return String.format("%d day(s)", timeSinceLastUpdate / (24 * 60 * 60 * 1000L));
    }
}
