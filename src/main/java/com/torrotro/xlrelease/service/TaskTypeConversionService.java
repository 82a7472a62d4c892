package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskContainer;
import com.torrotro.xlrelease.domain.TaskGroup;
import com.torrotro.xlrelease.domain.events.TaskUpdatedEvent;
import com.torrotro.xlrelease.events.EventBus;
import com.torrotro.xlrelease.repository.TaskRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * Changes the type of a task of a release or template: a new task of the new type takes the
 * task's place, with the same id and the values of the properties both types share (title,
 * dates, owner, comments, attachments...). A script definition type gives a custom script task
 * running that script. Variable mappings of properties the new type does not have are dropped.
 */
@Service
public class TaskTypeConversionService implements TaskTypeConversion {
    private final TaskRepository taskRepository;
    private final EventBus eventBus;

    @Autowired
    public TaskTypeConversionService(TaskRepository taskRepository, EventBus eventBus) {
        this.taskRepository = taskRepository;
        this.eventBus = eventBus;
    }

    @Override
    public Task changeActiveTaskType(Task task, Type newType) {
        checkArgument(newType.exists(), "Unknown task type '%s'", newType);
        checkArgument(!(task instanceof TaskGroup) || ((TaskGroup) task).getTasks().isEmpty(),
                "The type of a task group that contains tasks cannot be changed");
        Task converted = newInstance(newType);
        copySharedProperties(task, converted);
        converted.getVariableMapping().keySet().removeIf(property -> !hasProperty(converted, property));

        TaskContainer container = task.getContainer();
        List<Task> siblings = container.getTasks();
        siblings.set(siblings.indexOf(task), converted);
        converted.setContainer(container);

        taskRepository.update(converted);
        eventBus.publish(new TaskUpdatedEvent(task, converted));
        return converted;
    }

    private static Task newInstance(Type newType) {
        if (newType.instanceOf(Type.valueOf(PythonScript.class))) {
            return TaskBuilder.newCustomScript(newType.toString()).build();
        }
        checkArgument(newType.instanceOf(Type.valueOf(Task.class)) && !newType.getDescriptor().isVirtual(),
                "'%s' is not a task type", newType);
        return Task.fromType(newType.toString());
    }

    /**
     * Copies the properties declared by a class both tasks are instances of, except the nested
     * items (such as a custom script task's script), which belong to the new type.
     */
    private static void copySharedProperties(Task from, Task to) {
        to.setId(from.getId());
        for (PropertyDescriptor property : from.getType().getDescriptor().getPropertyDescriptors()) {
            if (!property.isNested() && property.getField().getDeclaringClass().isInstance(to)) {
                property.set(to, property.get(from));
            }
        }
        if (to instanceof CustomScriptTask && ((CustomScriptTask) to).getPythonScript() != null) {
            // The id TaskService gives the script of a new custom script task.
            ((CustomScriptTask) to).getPythonScript().setId(from.getId() + "/PythonScript");
        }
    }

    /** The property a mapping key names exists: a property of the task or, for a path such as
     * {@code pythonScript.url}, a property of the nested item. */
    private static boolean hasProperty(ConfigurationItem item, String propertyPath) {
        int dot = propertyPath.indexOf('.');
        String property = dot < 0 ? propertyPath : propertyPath.substring(0, dot);
        if (!item.hasProperty(property)) {
            return false;
        }
        if (dot < 0) {
            return true;
        }
        Object nested = item.getProperty(property);
        return nested instanceof ConfigurationItem && hasProperty((ConfigurationItem) nested, propertyPath.substring(dot + 1));
    }
}
