/*
 * Converts script tasks to and from the full task view on top of the base converter's common
 * fields, adding the script text in both directions.
 */
package com.torrotro.xlrelease.domain.tasks.script;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.ScriptTask;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.converters.BaseTaskViewConverter;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ScriptTaskViewConverter extends BaseTaskViewConverter<ScriptTask> {

    @Override
    public TaskFullView toFullView(ScriptTask task, List<Type> allowedTaskTypesForAuthenticatedUser) {
        TaskFullView view = super.toFullView(task, allowedTaskTypesForAuthenticatedUser);
        view.setScript(task.getScript());
        return view;
    }

    @Override
    protected ScriptTask fromView(TaskFullView view) {
        // fromView builds a new task and sets only its script; no other field of the view is read
        // here.
        ScriptTask task = new ScriptTask();
        task.setScript(view.getScript());
        return task;
    }

    @Override
    protected Class<ScriptTask> getTaskClass() {
        return ScriptTask.class;
    }
}
