/*
 * Says which roles may use one task type and carries that type's display group and display name.
 * isGrantedForRoles decides access for a set of role names, and toType turns the stored type name
 * into a Type.
 */
package com.torrotro.xlrelease.api.v1.views;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Who may use one task type, with the type's display names.
 */
public class TaskAccessView {
    private String displayGroup;
    private String taskType;
    private String displayName;
    private boolean allowedToAll;
    /**
     * Starts empty. The all-arguments constructor stores its list as given, null included, while
     * setRoles replaces null with an empty list.
     */
    private List<String> roles = new ArrayList<>();

    public TaskAccessView() {
    }

    public TaskAccessView(String displayGroup, String taskType, String displayName, boolean allowedToAll, List<String> roles) {
        this.displayGroup = displayGroup;
        this.taskType = taskType;
        this.displayName = displayName;
        this.allowedToAll = allowedToAll;
        this.roles = roles;
    }

    /** Everyone may use the type, or one of the given roles is allowed. */
    public boolean isGrantedForRoles(Set<String> roleNames) {
        // If allowedToAll is true, the roles are not checked. Otherwise one shared name is enough:
        // roles [a, b] with roleNames {b} gives true, and an empty roles list gives false.
        return allowedToAll || roles.stream().anyMatch(roleNames::contains);
    }

    public Type toType() {
        return Type.valueOf(taskType);
    }

    public String getDisplayGroup() {
        return displayGroup;
    }

    public void setDisplayGroup(String displayGroup) {
        this.displayGroup = displayGroup;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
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
        this.roles = roles == null ? new ArrayList<>() : roles;
    }
}
