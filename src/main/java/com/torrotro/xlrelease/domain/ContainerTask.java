package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A task whose work runs in a container on a remote runner; it is automated. Its type, a subtype defined by a
 * plugin, declares the task's properties by category: "input" for what the container reads,
 * "output" for what it returns, "transitional" for what it keeps between runs. A subtype sets the
 * type-level attributes below (icon, colour, output help text) in its constructor; they describe
 * the type and are not stored with each task.
 */
@Metadata(virtual = true, description = "A task that runs in a container on a remote runner; plugins define its types.")
public abstract class ContainerTask extends Task {
    @Property(category = TaskWithPropertiesDefinition.INPUT_CATEGORY, description = "Capabilities a runner must have to run this task.")
    private Set<String> capabilities = new LinkedHashSet<>();

    @Property(description = "On retry, keep the values of the output properties of the previous run.")
    private boolean keepPreviousOutputPropertiesOnRetry;

    @Property(hidden = true, isTransient = true, description = "Location of the icon of the task type.")
    protected String iconLocation;

    @Property(hidden = true, isTransient = true, description = "CSS class of the icon of the task type.")
    protected String iconClass;

    @Property(hidden = true, isTransient = true, description = "Colour of the tasks of this type.")
    protected String taskColor;

    @Property(hidden = true, isTransient = true, description = "Help text shown next to the output properties.")
    protected String outputVarHelpText;

    protected ContainerTask() {
        automated = true;
    }

    public Set<String> getCapabilities() {
        return capabilities;
    }

    public boolean isKeepPreviousOutputPropertiesOnRetry() {
        return keepPreviousOutputPropertiesOnRetry;
    }

    public void setKeepPreviousOutputPropertiesOnRetry(boolean keepPreviousOutputPropertiesOnRetry) {
        this.keepPreviousOutputPropertiesOnRetry = keepPreviousOutputPropertiesOnRetry;
    }

    /** The task's plugin type is not known any more, so it cannot run. */
    public boolean isUnknown() {
        return UNKNOWN_TASK_TYPE.equals(getType());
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
}
