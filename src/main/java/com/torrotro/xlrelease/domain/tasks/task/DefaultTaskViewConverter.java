/*
 * Turns a task view into a plain Task: fromView reads no field of the view and returns a default
 * built task, getTaskClass reports Task, and the rest is inherited from BaseTaskViewConverter.
 */
package com.torrotro.xlrelease.domain.tasks.task;

import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.converters.BaseTaskViewConverter;

import org.springframework.stereotype.Component;

@Component
public class DefaultTaskViewConverter extends BaseTaskViewConverter<Task> {

    @Override
    protected Class<Task> getTaskClass() {
        return Task.class;
    }

    @Override
    protected Task fromView(TaskFullView view) {
        return TaskBuilder.newTask()
                .build();
    }
}
