package com.torrotro.xlrelease.customscripts;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.ContainerTask;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * The registered custom-script (Python script) and container task types. The placeholder types of
 * tasks whose type is no longer registered are never refused by task-access checks.
 */
@Component
public class ScriptTypes {
    public static final Set<Type> UNKNOWN_TYPES = Set.of(Task.UNKNOWN_TASK_TYPE, CustomScriptTask.UNKNOWN_TYPE);

    public Collection<Type> getPythonScriptTypes() {
        return concreteSubtypesOf(Type.valueOf(PythonScript.class));
    }

    public Collection<Type> getContainerTaskTypes() {
        return concreteSubtypesOf(Type.valueOf(ContainerTask.class));
    }

    private static List<Type> concreteSubtypesOf(Type type) {
        List<Type> types = new ArrayList<>();
        for (Descriptor descriptor : DescriptorRegistry.getDescriptors()) {
            if (!descriptor.isVirtual() && descriptor.isAssignableTo(type) && !UNKNOWN_TYPES.contains(descriptor.getType())) {
                types.add(descriptor.getType());
            }
        }
        return types;
    }
}
