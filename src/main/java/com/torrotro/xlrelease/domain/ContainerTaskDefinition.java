package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.Collection;

/**
 * Definition of a container task type: its input, output and transitional properties are those of
 * the task type itself.
 */
public class ContainerTaskDefinition extends TaskWithPropertiesDefinition {
    private final Collection<PropertyDescriptor> transitionalAndOutputProperties;

    public ContainerTaskDefinition(Type taskType) {
        this(taskType, true);
    }

    public ContainerTaskDefinition(Type taskType, boolean isAllowed) {
        super(taskType, isAllowed);
        this.transitionalAndOutputProperties = propertiesOfCategory(taskType, TRANSITIONAL_CATEGORY, OUTPUT_CATEGORY);
    }

    /** The type is a registered, concrete container task type. */
    public static boolean isContainerTaskDefinition(Type type) {
        return type.exists() && !type.getDescriptor().isVirtual() && type.instanceOf(Type.valueOf(ContainerTask.class));
    }

    /** Properties the run writes back: transitional and output ones. */
    public Collection<PropertyDescriptor> getTransitionalAndOutputProperties() {
        return transitionalAndOutputProperties;
    }

    @Override
    public boolean isContainerTaskDefinition() {
        return true;
    }
}
