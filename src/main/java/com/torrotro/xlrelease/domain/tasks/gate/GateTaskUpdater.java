package com.torrotro.xlrelease.domain.tasks.gate;

import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.domain.tasks.task.DefaultTaskUpdater;

import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Updater for gates: a full update changes the title and checked state of the gate's conditions,
 * matched by id. Conditions and dependencies are added and removed through their own calls.
 */
@Component
public class GateTaskUpdater extends DefaultTaskUpdater {

    @Override
    public Class<? extends Task> getTaskClass() {
        return GateTask.class;
    }

    @Override
    public Changes update(final Task original, final Task updated, final Set<TaskUpdateDirective> updateDirectives) {
        Changes changes = super.update(original, updated, updateDirectives);
        if (hasDirectiveToUpdateAllProperties(original, updateDirectives)) {
            for (GateCondition condition : ((GateTask) original).getConditions()) {
                ((GateTask) updated).getConditions().stream().filter(given -> condition.getId().equals(given.getId())).findFirst().ifPresent(given -> {
                    condition.setTitle(given.getTitle());
                    condition.setChecked(given.isChecked());
                });
            }
            taskConcurrencyService.updateLastModifiedDetails(original);
            changes.update(original);
        }
        return changes;
    }
}
