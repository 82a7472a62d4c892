package com.torrotro.xlrelease.domain.tasks.createrelease;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.CreateReleaseTask;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.converters.BaseTaskViewConverter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class CreateReleaseTaskViewConverter extends BaseTaskViewConverter<CreateReleaseTask> {

    @Override
    public TaskFullView toFullView(CreateReleaseTask task, List<Type> allowedTaskTypesForAuthenticatedUser) {
        TaskFullView view = super.toFullView(task, allowedTaskTypesForAuthenticatedUser);
        view.setTemplateVariables(new ArrayList<>(task.getTemplateVariables()));
        return view;
    }

    @Override
    protected CreateReleaseTask fromView(TaskFullView view) {
        CreateReleaseTask task = new CreateReleaseTask();
        if (view.getTemplateVariables() != null) {
            task.getTemplateVariables().addAll(view.getTemplateVariables());
        }
        return task;
    }

    @Override
    protected Class<CreateReleaseTask> getTaskClass() {
        return CreateReleaseTask.class;
    }
}
