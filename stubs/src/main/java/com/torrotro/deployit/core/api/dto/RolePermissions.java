/*
 * Stand-in for the maker's role permissions DTO, which cannot be had here: a role and the names of
 * the permissions granted to it.
 */
package com.torrotro.deployit.core.api.dto;

import com.torrotro.deployit.engine.api.security.Role;

import java.util.List;

public class RolePermissions {
    private final Role role;
    private final List<String> permissions;

    public RolePermissions(Role role, List<String> permissions) {
        this.role = role;
        this.permissions = permissions;
    }

    public Role getRole() {
        return role;
    }

    public List<String> getPermissions() {
        return permissions;
    }
}
