package com.torrotro.xlrelease.configuration;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * The resource limits of one tenant. Nothing is checked unless the limits are enabled; a negative
 * limit means unlimited. Its id is the tenant id.
 */
@Metadata(root = Metadata.ConfigurationItemRoot.CONFIGURATION, description = "The resource limits of a tenant.")
public class TenantLimit extends BaseConfigurationItem {
    @Property(defaultValue = "false", description = "Whether the limits are checked for the tenant.")
    private boolean enabled;
    @Property(defaultValue = "-1")
    private int maxFolders;
    @Property(defaultValue = "-1")
    private int maxTeamMembers;
    @Property(defaultValue = "-1")
    private int maxTeamsPerFolder;
    @Property(defaultValue = "-1")
    private int maxConnections;
    @Property(defaultValue = "-1")
    private int maxTemplates;
    @Property(defaultValue = "-1")
    private int maxRunningReleases;
    @Property(defaultValue = "-1")
    private int maxTemplatePhases;
    @Property(defaultValue = "-1")
    private int maxTemplateTasks;
    @Property(defaultValue = "-1")
    private int maxReleasePhases;
    @Property(defaultValue = "-1")
    private int maxReleaseTasks;
    @Property(defaultValue = "-1")
    private int maxWorkflowTemplates;
    @Property(defaultValue = "-1")
    private int maxWorkflowExecutions;
    @Property(defaultValue = "-1")
    private int maxWorkflowPhases;
    @Property(defaultValue = "-1")
    private int maxWorkflowTasks;
    @Property(defaultValue = "-1")
    private int maxWorkflowExecutionPhases;
    @Property(defaultValue = "-1")
    private int maxWorkflowExecutionTasks;
    @Property(defaultValue = "-1")
    private int maxTriggers;
    @Property(defaultValue = "-1")
    private int maxPatterns;
    @Property(defaultValue = "-1")
    private int maxDeliveries;
    @Property(defaultValue = "-1")
    private int maxApplications;
    @Property(defaultValue = "-1")
    private int maxEnvironments;
    @Property(defaultValue = "-1")
    private int maxDashboards;
    @Property(defaultValue = "-1")
    private int maxDashboardTiles;
    @Property(defaultValue = "-1")
    private int maxGlobalVariables;
    @Property(defaultValue = "-1")
    private int maxFolderVariables;
    @Property(defaultValue = "-1")
    private int maxReleaseVariables;
    @Property(defaultValue = "-1")
    private int maxVariableValueSize;

    protected TenantLimit() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getMaxFolders() {
        return maxFolders;
    }

    public int getMaxTeamMembers() {
        return maxTeamMembers;
    }

    public int getMaxTeamsPerFolder() {
        return maxTeamsPerFolder;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public int getMaxTemplates() {
        return maxTemplates;
    }

    public int getMaxRunningReleases() {
        return maxRunningReleases;
    }

    public int getMaxTemplatePhases() {
        return maxTemplatePhases;
    }

    public int getMaxTemplateTasks() {
        return maxTemplateTasks;
    }

    public int getMaxReleasePhases() {
        return maxReleasePhases;
    }

    public int getMaxReleaseTasks() {
        return maxReleaseTasks;
    }

    public int getMaxWorkflowTemplates() {
        return maxWorkflowTemplates;
    }

    public int getMaxWorkflowExecutions() {
        return maxWorkflowExecutions;
    }

    public int getMaxWorkflowPhases() {
        return maxWorkflowPhases;
    }

    public int getMaxWorkflowTasks() {
        return maxWorkflowTasks;
    }

    public int getMaxWorkflowExecutionPhases() {
        return maxWorkflowExecutionPhases;
    }

    public int getMaxWorkflowExecutionTasks() {
        return maxWorkflowExecutionTasks;
    }

    public int getMaxTriggers() {
        return maxTriggers;
    }

    public int getMaxPatterns() {
        return maxPatterns;
    }

    public int getMaxDeliveries() {
        return maxDeliveries;
    }

    public int getMaxApplications() {
        return maxApplications;
    }

    public int getMaxEnvironments() {
        return maxEnvironments;
    }

    public int getMaxDashboards() {
        return maxDashboards;
    }

    public int getMaxDashboardTiles() {
        return maxDashboardTiles;
    }

    public int getMaxGlobalVariables() {
        return maxGlobalVariables;
    }

    public int getMaxFolderVariables() {
        return maxFolderVariables;
    }

    public int getMaxReleaseVariables() {
        return maxReleaseVariables;
    }

    public int getMaxVariableValueSize() {
        return maxVariableValueSize;
    }
}
