package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Collection;

import static com.torrotro.xlrelease.domain.TaskWithPropertiesDefinition.INPUT_CATEGORY;
import static com.torrotro.xlrelease.domain.TaskWithPropertiesDefinition.OUTPUT_CATEGORY;
import static com.torrotro.xlrelease.domain.TaskWithPropertiesDefinition.TRANSITIONAL_CATEGORY;
import static com.torrotro.xlrelease.domain.TaskWithPropertiesDefinition.propertiesOfCategory;

/**
 * The script of a custom script task. Its type, a subtype defined by a plugin, declares the task's
 * properties: category "input" for what the script reads, "output" for what it returns, and
 * "transitional" for what it keeps between the runs of a multi-step script. A subtype sets the
 * type-level attributes below (icon, colour, output help text, output size limit) in its
 * constructor; they describe the type and are not stored with each task.
 */
@Metadata(virtual = true, description = "The script of a custom script task; plugins define its types.")
public abstract class PythonScript extends BaseConfigurationItem {
    /** Longest text, in characters, kept in a string output property unless the type sets another. */
    public static final int DEFAULT_MAX_OUTPUT_PROPERTY_SIZE = 65536;

    @Property(asContainment = true, description = "The custom script task that runs this script.")
    private CustomScriptTask customScriptTask;

    @Property(hidden = true, isTransient = true, description = "Location of the icon of the task type.")
    protected String iconLocation;

    @Property(hidden = true, isTransient = true, description = "CSS class of the icon of the task type.")
    protected String iconClass;

    @Property(hidden = true, isTransient = true, description = "Colour of the tasks of this type.")
    protected String taskColor;

    @Property(hidden = true, isTransient = true, description = "Help text shown next to the output properties.")
    protected String outputVarHelpText;

    @Property(hidden = true, isTransient = true, description = "Longest text, in characters, kept in a string output property; longer values are cut.")
    protected int maxOutputPropertySize = DEFAULT_MAX_OUTPUT_PROPERTY_SIZE;

    protected PythonScript() {
    }

    public CustomScriptTask getCustomScriptTask() {
        return customScriptTask;
    }

    public void setCustomScriptTask(CustomScriptTask customScriptTask) {
        this.customScriptTask = customScriptTask;
    }

    public Collection<PropertyDescriptor> getInputProperties() {
        return propertiesOfCategory(getType(), INPUT_CATEGORY);
    }

    public Collection<PropertyDescriptor> getOutputProperties() {
        return propertiesOfCategory(getType(), OUTPUT_CATEGORY);
    }

    public Collection<PropertyDescriptor> getTransitionalProperties() {
        return propertiesOfCategory(getType(), TRANSITIONAL_CATEGORY);
    }

    /** What a run writes back: the transitional and the output properties. */
    public Collection<PropertyDescriptor> getTransitionalAndOutputProperties() {
        return propertiesOfCategory(getType(), TRANSITIONAL_CATEGORY, OUTPUT_CATEGORY);
    }

    public String getIconLocation() {
        return iconLocation;
    }

    public String getIconClass() {
        return iconClass;
    }

    public String getTaskColor() {
        return taskColor;
    }

    public String getOutputVarHelpText() {
        return outputVarHelpText;
    }

    public int getMaxOutputPropertySize() {
        return maxOutputPropertySize;
    }
}
