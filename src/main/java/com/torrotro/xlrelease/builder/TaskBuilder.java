package com.torrotro.xlrelease.builder;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.ContainerTask;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.NotificationTask;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.SequentialGroup;
import com.torrotro.xlrelease.domain.Task;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * Builds a task of a given type with its type's property defaults. {@code B} is the builder's own
 * type, so that the common {@code withX} methods keep it.
 */
public class TaskBuilder<B extends TaskBuilder<B, T>, T extends Task> {
    protected final T task;

    protected TaskBuilder(T task) {
        this.task = task;
    }

    public static TaskBuilder<?, Task> newTask() {
        return new Simple<>(Task.fromType(Type.valueOf(Task.class).toString()));
    }

    /** A task of a container task type, such as a type a plugin defines. */
    public static ContainerTaskBuilder newContainerTask(String type) {
        Type containerType = Type.valueOf(type);
        checkArgument(containerType.exists() && containerType.instanceOf(Type.valueOf(ContainerTask.class)), "'%s' is not a container task type", type);
        return new ContainerTaskBuilder((ContainerTask) Task.fromType(type));
    }

    /** A custom script task whose script is a new instance of the given script definition type. */
    public static CustomScriptTaskBuilder newCustomScript(String scriptDefinitionType) {
        Type scriptType = Type.valueOf(scriptDefinitionType);
        checkArgument(scriptType.exists() && scriptType.instanceOf(Type.valueOf(PythonScript.class)), "'%s' is not a script definition type", scriptDefinitionType);
        CustomScriptTask task = (CustomScriptTask) Task.fromType(Type.valueOf(CustomScriptTask.class).toString());
        task.setPythonScript(scriptType.getDescriptor().newInstance(null));
        return new CustomScriptTaskBuilder(task);
    }

    public static NotificationTaskBuilder newNotificationTask() {
        return new NotificationTaskBuilder((NotificationTask) Task.fromType(Type.valueOf(NotificationTask.class).toString()));
    }

    public static TaskBuilder<?, SequentialGroup> newSequentialGroup() {
        return new Simple<>((SequentialGroup) Task.fromType(Type.valueOf(SequentialGroup.class).toString()));
    }

    @SuppressWarnings("unchecked")
    protected B self() {
        return (B) this;
    }

    public B withId(String id) {
        task.setId(id);
        return self();
    }

    public T build() {
        return task;
    }

    /** The builder of the kinds of task that have no fields of their own to build. */
    private static final class Simple<T extends Task> extends TaskBuilder<Simple<T>, T> {
        private Simple(T task) {
            super(task);
        }
    }

    /** Builds a custom script task; its script properties are set on the script afterwards. */
    public static final class CustomScriptTaskBuilder extends TaskBuilder<CustomScriptTaskBuilder, CustomScriptTask> {
        private CustomScriptTaskBuilder(CustomScriptTask task) {
            super(task);
        }

        public CustomScriptTaskBuilder withStatusLine(String statusLine) {
            task.setStatusLine(statusLine);
            return this;
        }

        public CustomScriptTaskBuilder withKeepPreviousOutputPropertiesOnRetry(boolean keepPreviousOutputPropertiesOnRetry) {
            task.setKeepPreviousOutputPropertiesOnRetry(keepPreviousOutputPropertiesOnRetry);
            return this;
        }
    }
}
