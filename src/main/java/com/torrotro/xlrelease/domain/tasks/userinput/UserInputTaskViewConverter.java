/*
 * Converts user input tasks to and from the full task view on top of the base converter's common
 * fields. The task's variables are copied into a new list for the view and added to a new task's
 * list on the way back.
 */
package com.torrotro.xlrelease.domain.tasks.userinput;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.UserInputTask;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.converters.BaseTaskViewConverter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class UserInputTaskViewConverter extends BaseTaskViewConverter<UserInputTask> {

    @Override
    public TaskFullView toFullView(UserInputTask task, List<Type> allowedTaskTypesForAuthenticatedUser) {
        TaskFullView view = super.toFullView(task, allowedTaskTypesForAuthenticatedUser);
        // A new list lets the view's list change without touching the task's own list; the
        // variable objects themselves are shared.
        view.setVariables(new ArrayList<>(task.getVariables()));
        return view;
    }

    @Override
    protected UserInputTask fromView(TaskFullView view) {
        UserInputTask task = new UserInputTask();
        // A view without variables skips the copy instead of throwing on null.
        if (view.getVariables() != null) {
            task.getVariables().addAll(view.getVariables());
        }
        return task;
    }

    @Override
    protected Class<UserInputTask> getTaskClass() {
        return UserInputTask.class;
    }
}
