package com.torrotro.xlrelease.domain.utils;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.ContainerTask;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * The task types the server itself defines.
 */
public final class TaskTypes {

    private TaskTypes() {
    }

    /**
     * Every concrete task type, except the custom-script and container task types: those come
     * from plugin definitions and are listed apart.
     */
    public static List<Type> getDefaultTaskTypes() {
        Type taskType = Type.valueOf(Task.class);
        Type customScriptTaskType = Type.valueOf(CustomScriptTask.class);
        Type containerTaskType = Type.valueOf(ContainerTask.class);
        List<Type> types = new ArrayList<>();
        for (Descriptor descriptor : DescriptorRegistry.getDescriptors()) {
            if (!descriptor.isVirtual() && descriptor.isAssignableTo(taskType)
                    && !descriptor.isAssignableTo(customScriptTaskType) && !descriptor.isAssignableTo(containerTaskType)) {
                types.add(descriptor.getType());
            }
        }
        return types;
    }
}
