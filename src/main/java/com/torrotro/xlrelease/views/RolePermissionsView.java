package com.torrotro.xlrelease.views;

import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.engine.api.security.Role;

import java.util.ArrayList;
import java.util.List;

/**
 * A global role and the names of the permissions granted to it; null permissions grant none.
 */
public class RolePermissionsView {
    private Role role;
    private List<String> permissions;

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public RolePermissions toRolePermissions() {
        return new RolePermissions(role, permissions == null ? new ArrayList<>() : permissions);
    }
}
