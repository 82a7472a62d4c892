package com.torrotro.xlrelease.configuration;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.BaseConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Who may use one task type: everyone, or only the listed roles. Its name is the task type.
 */
@Metadata(description = "Who may use a task type.")
public class TaskAccess extends BaseConfiguration {
    public static final String TASK_ACCESS_ROOT = "Configuration/settings/taskAccess/";

    @Property(description = "Whether every user may use the task type.", defaultValue = "true")
    private boolean allowedToAll = true;

    @Property(required = false, description = "The roles that may use the task type when not everyone may.")
    private List<String> roles = new ArrayList<>();

    protected TaskAccess() {
    }

    public TaskAccess(String taskType, boolean allowedToAll, List<String> roles) {
        setId(TASK_ACCESS_ROOT + taskType);
        this.allowedToAll = allowedToAll;
        this.roles = roles == null ? new ArrayList<>() : new ArrayList<>(roles);
    }

    public boolean isAllowedToAll() {
        return allowedToAll;
    }

    public void setAllowedToAll(boolean allowedToAll) {
        this.allowedToAll = allowedToAll;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }
}
