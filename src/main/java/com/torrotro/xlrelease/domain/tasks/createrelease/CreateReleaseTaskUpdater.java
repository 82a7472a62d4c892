package com.torrotro.xlrelease.domain.tasks.createrelease;

import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.CreateReleaseTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.domain.tasks.task.DefaultTaskUpdater;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Updater for create-release tasks: a full update or the task configuration directive changes the
 * values given to the template variables, matched by key.
 */
@Component
public class CreateReleaseTaskUpdater extends DefaultTaskUpdater {

    @Override
    public Class<? extends Task> getTaskClass() {
        return CreateReleaseTask.class;
    }

    @Override
    public Changes update(final Task original, final Task updated, final Set<TaskUpdateDirective> updateDirectives) {
        Changes changes = super.update(original, updated, updateDirectives);
        if (hasDirectiveToUpdateAllProperties(original, updateDirectives) || updateDirectives.contains(TaskUpdateDirective.UPDATE_TASK_CONFIGURATION)) {
            for (Variable variable : ((CreateReleaseTask) original).getTemplateVariables()) {
                ((CreateReleaseTask) updated).getTemplateVariables().stream().filter(given -> variable.getKey().equals(given.getKey())).findFirst()
                        .ifPresent(given -> variable.setUntypedValue(given.getValue()));
            }
            taskConcurrencyService.updateLastModifiedDetails(original);
            changes.update(original);
        }
        return changes;
    }
}
