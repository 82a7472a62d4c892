package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A task definition that also lists the type's input and output properties: those whose category
 * is "input" or "output".
 */
public class TaskWithPropertiesDefinition extends TaskDefinition {
    public static final String INPUT_CATEGORY = "input";
    public static final String OUTPUT_CATEGORY = "output";
    /** Properties a script sets for its next run, not shown as outputs. */
    public static final String TRANSITIONAL_CATEGORY = "transitional";

    private final Collection<PropertyDescriptor> inputProperties;
    private final Collection<PropertyDescriptor> outputProperties;

    public TaskWithPropertiesDefinition(Type type) {
        this(type, true);
    }

    protected TaskWithPropertiesDefinition(Type type, boolean isAllowed) {
        super(type, isAllowed);
        this.inputProperties = propertiesOfCategory(type, INPUT_CATEGORY);
        this.outputProperties = propertiesOfCategory(type, OUTPUT_CATEGORY);
    }

    /** The properties of the type whose category is one of the given ones, in descriptor order. */
    static List<PropertyDescriptor> propertiesOfCategory(Type type, String... categories) {
        Set<String> wanted = Set.of(categories);
        return type.getDescriptor().getPropertyDescriptors().stream()
                .filter(pd -> wanted.contains(pd.getCategory()))
                .toList();
    }

    public static Predicate<PropertyDescriptor> ofKind(PropertyKind kind) {
        return pd -> pd.getKind() == kind;
    }

    public Collection<PropertyDescriptor> getInputProperties() {
        return inputProperties;
    }

    public Collection<PropertyDescriptor> getOutputProperties() {
        return outputProperties;
    }
}
