package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import org.apache.commons.lang3.StringUtils;

/**
 * What the task picker shows of a task type, read from the type's descriptor. Type-level
 * attributes that a type gives its instances (the icon, a documentation page) are read from a
 * fresh instance of the type.
 */
public class TaskDefinition {
    /** Display group of the types of the server itself (those with the prefix of {@link Task}). */
    static final String BUILT_IN_DISPLAY_GROUP = "Core";

    private final String typeName;
    private final String displayGroup;
    private final String displayName;
    private final String description;
    private final String iconLocation;
    private final boolean allowed;
    private final boolean supportedInWorkflow;
    private final String documentationPage;

    /**
     * @throws IllegalArgumentException when the type is not registered.
     */
    public TaskDefinition(Type type, boolean isAllowed) {
        Descriptor descriptor = type.getDescriptor();
        ConfigurationItem sample = descriptor.isVirtual() ? null : descriptor.newInstance(null);
        this.typeName = type.toString();
        this.displayGroup = getDisplayGroup(type);
        this.displayName = getDisplayName(type);
        this.description = descriptor.getDescription();
        this.iconLocation = typeAttribute(sample, "iconLocation");
        this.allowed = isAllowed;
        // A workflow runs without people, so it offers only the task types that run by themselves.
        this.supportedInWorkflow = sample instanceof PythonScript || (sample instanceof Task task && task.isAutomated());
        this.documentationPage = typeAttribute(sample, "documentationPage");
    }

    /**
     * The group a type is listed under: "Core" for the server's own types, else the type's prefix
     * capitalised (the prefix of the plugin that defines it).
     */
    public static String getDisplayGroup(Type type) {
        String prefix = type.getPrefix();
        return prefix.equals(Type.valueOf(Task.class).getPrefix()) ? BUILT_IN_DISPLAY_GROUP : StringUtils.capitalize(prefix);
    }

    /** The label of the type: the one its metadata gives, else its name split into words. */
    public static String getDisplayName(Type type) {
        return type.getDescriptor().getLabel();
    }

    private static String typeAttribute(ConfigurationItem sample, String propertyName) {
        if (sample == null || !sample.hasProperty(propertyName)) {
            return null;
        }
        Object value = sample.getProperty(propertyName);
        return value == null ? null : value.toString();
    }

    public String getTypeName() {
        return typeName;
    }

    public String getDisplayGroup() {
        return displayGroup;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public String getIconLocation() {
        return iconLocation;
    }

    /** The current user may add tasks of this type. */
    public boolean isAllowed() {
        return allowed;
    }

    public boolean isContainerTaskDefinition() {
        return false;
    }

    public boolean isSupportedInWorkflow() {
        return supportedInWorkflow;
    }

    /** Link to the type's documentation, or null. */
    public String getDocumentationPage() {
        return documentationPage;
    }
}
