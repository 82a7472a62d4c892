package com.torrotro.xlrelease.views;

import com.torrotro.deployit.core.api.dto.RolePermissions;

import java.util.List;

/**
 * Every global role with its global permissions, and the names of all global permissions.
 */
public class RolesPermissionsView {
    private final List<RolePermissions> rolePermissions;
    private final List<String> globalPermissions;

    public RolesPermissionsView(List<RolePermissions> rolePermissions, List<String> globalPermissions) {
        this.rolePermissions = rolePermissions;
        this.globalPermissions = globalPermissions;
    }

    public List<RolePermissions> getRolePermissions() {
        return rolePermissions;
    }

    public List<String> getGlobalPermissions() {
        return globalPermissions;
    }
}
