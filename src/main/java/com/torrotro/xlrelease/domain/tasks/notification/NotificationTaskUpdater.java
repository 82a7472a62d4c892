/*
 * Copies the mail settings of an edited notification task onto the stored one, after
 * DefaultTaskUpdater has handled the fields common to all tasks. The stored task is the one
 * changed, while the edited one is only read. Both must be NotificationTask instances or the casts
 * below throw.
 */
package com.torrotro.xlrelease.domain.tasks.notification;

import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.NotificationTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.domain.tasks.task.DefaultTaskUpdater;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;

import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Updater for notification tasks: the mail's fields change under a full update or the task
 * configuration directive; a masked sender password keeps the stored one.
 */
@Component
public class NotificationTaskUpdater extends DefaultTaskUpdater {

    @Override
    public Class<? extends Task> getTaskClass() {
        return NotificationTask.class;
    }

    @Override
    public Changes update(final Task original, final Task updated, final Set<TaskUpdateDirective> updateDirectives) {
        Changes changes = super.update(original, updated, updateDirectives);
        // Either the full-update check or the configuration directive alone is enough. With
        // neither, only the inherited changes are returned and no mail field is touched.
        if (hasDirectiveToUpdateAllProperties(original, updateDirectives) || updateDirectives.contains(TaskUpdateDirective.UPDATE_TASK_CONFIGURATION)) {
            NotificationTask task = (NotificationTask) original;
            NotificationTask given = (NotificationTask) updated;
            task.setAddresses(given.getAddresses());
            task.setCc(given.getCc());
            task.setBcc(given.getBcc());
            task.setSubject(given.getSubject());
            task.setBody(given.getBody());
            task.setReplyTo(given.getReplyTo());
            task.setFrom(given.getFrom());
            task.setSenderUsername(given.getSenderUsername());
            // Unlike the other fields, the password is not copied straight across: the helper
            // chooses between the stored value and the given one.
            task.setSenderPassword(PasswordVerificationUtils.replacePasswordIfNeeded(task.getSenderPassword(), given.getSenderPassword()));
            task.setPriority(given.getPriority());
            // Modification details are refreshed only when the mail fields were copied, and the
            // task is then recorded as updated in the returned changes.
            taskConcurrencyService.updateLastModifiedDetails(original);
            changes.update(original);
        }
        return changes;
    }
}
