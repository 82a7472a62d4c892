/*
 * Contract for converting one task type to and from TaskFullView, where toFullView also receives
 * the task types the authenticated user may use.
 */
package com.torrotro.xlrelease.domain.tasks;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.views.TaskFullView;

import java.util.List;

public interface TaskViewConverter<T extends Task> {

    public TaskFullView toFullView(final T task, final List<Type> allowedTaskTypesForAuthenticatedUser);

    public T toTask(TaskFullView taskView);

    public Type getTaskType();
}
