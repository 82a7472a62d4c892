/*
 * Indexes every injected converter by the task type it reports. toFullView and toTask both resolve
 * through converterOf, which tries the exact type and then walks the descriptor's super classes in
 * order.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.tasks.TaskViewConverter;
import com.torrotro.xlrelease.views.TaskFullView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Converts any task through the converter of its type or, failing that, of its nearest super type.
 */
@Component
public class TasksViewConverter {
    /**
     * A later converter reporting the same type replaces the earlier one in the map.
     */
    private final Map<Type, TaskViewConverter<? extends Task>> converters = new HashMap<>();

    public TasksViewConverter(List<TaskViewConverter<? extends Task>> converters) {
        converters.forEach(converter -> this.converters.put(converter.getTaskType(), converter));
    }

    @SuppressWarnings("unchecked")
    public TaskFullView toFullView(Task task, List<Type> allowedTaskTypes) {
        // The unchecked cast holds because converterOf picked the converter for this type or one
        // of its super types.
        return ((TaskViewConverter<Task>) converterOf(task.getType())).toFullView(task, allowedTaskTypes);
    }

    public Task toTask(TaskFullView view) {
        // The view's type string is parsed into a Type before the lookup.
        return converterOf(Type.valueOf(view.getType())).toTask(view);
    }

    private TaskViewConverter<? extends Task> converterOf(Type type) {
        TaskViewConverter<? extends Task> converter = converters.get(type);
        // Super classes are tried in list order and the first registered one wins, e.g. type C
        // with supers [B, A] and only A registered uses A's converter.
        for (int i = 0; converter == null && i < type.getDescriptor().getSuperClasses().size(); i++) {
            converter = converters.get(type.getDescriptor().getSuperClasses().get(i));
        }
        if (converter == null) {
            // A type with no converter for itself or any super class fails with
            // IllegalArgumentException naming the type.
            throw new IllegalArgumentException("No view converter for task type " + type);
        }
        return converter;
    }
}
