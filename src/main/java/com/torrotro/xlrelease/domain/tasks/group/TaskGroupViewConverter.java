package com.torrotro.xlrelease.domain.tasks.group;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskGroup;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.converters.BaseTaskViewConverter;

import java.util.List;

/**
 * Common view converter of the task groups; a subclass gives the group class and builds the group
 * from its view. The view of a group holds the common fields of its tasks, nested as the tasks are.
 */
public abstract class TaskGroupViewConverter<T extends TaskGroup> extends BaseTaskViewConverter<T> {

    @Override
    public TaskFullView toFullView(T group, List<Type> allowedTaskTypesForAuthenticatedUser) {
        TaskFullView view = super.toFullView(group, allowedTaskTypesForAuthenticatedUser);
        for (Task task : group.getTasks()) {
            view.getTasks().add(childView(task, allowedTaskTypesForAuthenticatedUser));
        }
        return view;
    }

    private static TaskFullView childView(Task task, List<Type> allowedTaskTypesForAuthenticatedUser) {
        TaskFullView view = new TaskFullView();
        fillCommonFields(view, task, allowedTaskTypesForAuthenticatedUser);
        if (task instanceof TaskGroup) {
            for (Task child : ((TaskGroup) task).getTasks()) {
                view.getTasks().add(childView(child, allowedTaskTypesForAuthenticatedUser));
            }
        }
        return view;
    }
}
