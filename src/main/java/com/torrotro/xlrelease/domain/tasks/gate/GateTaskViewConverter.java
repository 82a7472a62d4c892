/*
 * Converts gate tasks between domain objects and full views. The outgoing view takes the base
 * converter's common fields plus one view per gate condition, and an incoming view is turned back
 * into a new gate that holds only the conditions the view lists.
 */
package com.torrotro.xlrelease.domain.tasks.gate;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.views.GateConditionView;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.converters.BaseTaskViewConverter;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class GateTaskViewConverter extends BaseTaskViewConverter<GateTask> {

    @Override
    public TaskFullView toFullView(GateTask task, List<Type> allowedTaskTypesForAuthenticatedUser) {
        TaskFullView view = super.toFullView(task, allowedTaskTypesForAuthenticatedUser);
        // Conditions map one to one, in the task's order, and each is wrapped with null for the
        // two further arguments of GateConditionView.
        view.setConditions(task.getConditions().stream().map(condition -> new GateConditionView(condition, null, null)).toList());
        return view;
    }

    @Override
    protected GateTask fromView(TaskFullView view) {
        GateTask task = new GateTask();
        // A view without a conditions list yields a gate with no conditions rather than failing.
        if (view.getConditions() != null) {
            view.getConditions().forEach(condition -> task.addCondition(condition.toCondition()));
        }
        return task;
    }

    @Override
    protected Class<GateTask> getTaskClass() {
        return GateTask.class;
    }
}
