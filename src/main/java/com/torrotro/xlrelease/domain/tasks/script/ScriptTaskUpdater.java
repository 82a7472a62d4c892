/*
 * Updates a stored script task from an edited copy. The inherited update handles the common task
 * fields first. The script text is then copied onto the original only when the script directive is
 * present or the inherited check reports a full update. In that case the original's last-modified
 * details are refreshed and the original is recorded in the returned changes.
 */
package com.torrotro.xlrelease.domain.tasks.script;

import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.ScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.domain.tasks.task.DefaultTaskUpdater;

import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Updater for script tasks: the script changes under the script directive or a full update.
 */
@Component
public class ScriptTaskUpdater extends DefaultTaskUpdater {

    @Override
    public Class<? extends Task> getTaskClass() {
        return ScriptTask.class;
    }

    @Override
    public Changes update(final Task original, final Task updated, final Set<TaskUpdateDirective> updateDirectives) {
        Changes changes = super.update(original, updated, updateDirectives);
        // Either condition alone is enough. With neither, the script is left as it was and the
        // inherited changes are returned untouched. The casts rely on both tasks being script
        // tasks, as getTaskClass declares.
        if (updateDirectives.contains(TaskUpdateDirective.UPDATE_TASK_SCRIPT) || hasDirectiveToUpdateAllProperties(original, updateDirectives)) {
            ((ScriptTask) original).setScript(((ScriptTask) updated).getScript());
            taskConcurrencyService.updateLastModifiedDetails(original);
            changes.update(original);
        }
        return changes;
    }
}
