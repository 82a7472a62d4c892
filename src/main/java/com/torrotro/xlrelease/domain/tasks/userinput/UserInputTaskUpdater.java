/*
 * Updates a stored user input task from an edited copy after the inherited update of common
 * fields. A full update rebuilds the task's variable list from the edited task, resolving each
 * entry by id to the release's own variable. The values directive writes each given value into the
 * matching release variable, and password variables go through the password helper. If either step
 * ran, the original's last-modified details are refreshed and the original is added to the
 * changes.
 */
package com.torrotro.xlrelease.domain.tasks.userinput;

import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.UserInputTask;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.domain.tasks.task.DefaultTaskUpdater;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;

import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Updater for user input tasks: a full update changes which release variables the task asks for;
 * the values directive stores the values given for them in the release's variables.
 */
@Component
public class UserInputTaskUpdater extends DefaultTaskUpdater {

    @Override
    public Class<? extends Task> getTaskClass() {
        return UserInputTask.class;
    }

    @Override
    public Changes update(final Task original, final Task updated, final Set<TaskUpdateDirective> updateDirectives) {
        Changes changes = super.update(original, updated, updateDirectives);
        UserInputTask originalTask = (UserInputTask) original;
        Release release = original.getRelease();
        boolean taskUpdated = false;
        // The list is cleared and refilled in the edited task's order with the release's
        // instances, so the task points at the release variables rather than at the copies sent
        // in.
        if (hasDirectiveToUpdateAllProperties(original, updateDirectives)) {
            originalTask.getVariables().clear();
            ((UserInputTask) updated).getVariables().forEach(variable -> originalTask.getVariables().add(releaseVariable(release, variable)));
            taskUpdated = true;
        }
        // This runs after the full-update step, so both directives can apply in one call. Values
        // go to the release variables, not to the edited task's entries.
        if (updateDirectives.contains(TaskUpdateDirective.UPDATE_USER_INPUT_TASK_VARIABLES_VALUES)) {
            for (Variable variable : ((UserInputTask) updated).getVariables()) {
                Variable stored = releaseVariable(release, variable);
                // For a password variable the helper gets the stored value first and the incoming
                // value second. Other variables take the incoming value as it is.
                stored.setUntypedValue(stored.isPassword() ? PasswordVerificationUtils.replacePasswordIfNeeded(stored.getValue(), variable.getValue()) : variable.getValue());
            }
            taskUpdated = true;
        }
        // taskUpdated stays false when neither branch ran, so the modification details and the
        // changes are left as the inherited update left them.
        if (taskUpdated) {
            taskConcurrencyService.updateLastModifiedDetails(original);
            changes.update(original);
        }
        return changes;
    }

    /** The release's own variable with the id of the given one. */
    private static Variable releaseVariable(Release release, Variable variable) {
        // An id not found in the release throws IllegalArgumentException naming the key and the
        // release id. Variables already handled earlier in the loop keep their new values.
        return release.getVariableById(variable.getId()).orElseThrow(() ->
                new IllegalArgumentException(String.format("The variable [%s] does not belong to release '%s'", variable.getKey(), release.getId())));
    }
}
