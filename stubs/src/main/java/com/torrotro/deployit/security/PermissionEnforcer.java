/*
 * Stand-in for the maker's permission enforcer, which cannot be had here: answers whether an
 * authentication is the server's administrator and whether it holds a global permission through
 * its roles.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

@Component
public class PermissionEnforcer {
    public static final String ADMIN_USERNAME = "admin";

    private final RoleService roleService;
    private final JdbcTemplate jdbcTemplate;

    public PermissionEnforcer(RoleService roleService, JdbcTemplate xlrRepositoryJdbcTemplate) {
        this.roleService = roleService;
        this.jdbcTemplate = xlrRepositoryJdbcTemplate;
    }

    /** The built-in "admin" account, or a user one of whose roles holds the global ADMIN permission. */
    public boolean isAdmin(Authentication authentication) {
        return isAuthenticated(authentication)
                && (ADMIN_USERNAME.equalsIgnoreCase(authentication.getName()) || globalPermissionsOf(authentication).contains(PlatformPermissions.ADMIN.getPermissionName()));
    }

    public boolean isCurrentUserAdmin() {
        return isAdmin(Permissions.getAuthentication());
    }

    /** The admin has every permission; others only the global permissions that one of their roles holds. */
    public boolean hasPermission(Authentication authentication, Permission permission) {
        if (!isAuthenticated(authentication)) {
            return false;
        }
        if (ADMIN_USERNAME.equalsIgnoreCase(authentication.getName())) {
            return true;
        }
        Set<String> held = globalPermissionsOf(authentication);
        return held.contains(PlatformPermissions.ADMIN.getPermissionName())
                || (Permission.GLOBAL.equals(permission.getLevel()) && held.contains(permission.getPermissionName()));
    }

    private static boolean isAuthenticated(Authentication authentication) {
        return authentication != null && authentication.isAuthenticated() && !(authentication instanceof AnonymousAuthenticationToken);
    }

    /** The names of the permissions granted on the global alias to the user's roles (stored by the SecurityResource). */
    private Set<String> globalPermissionsOf(Authentication authentication) {
        List<String> roleIds = roleService.getRolesFor(authentication).stream().map(Role::getId).toList();
        if (roleIds.isEmpty()) {
            return Set.of();
        }
        String placeholders = String.join(", ", Collections.nCopies(roleIds.size(), "?"));
        List<Object> args = new ArrayList<>();
        args.add(Permission.GLOBAL);
        args.addAll(roleIds);
        return new HashSet<>(jdbcTemplate.queryForList("SELECT PERMISSION_NAME FROM XLR_ROLE_PERMISSIONS WHERE SECURITY_ALIAS = ? AND ROLE_ID IN (" + placeholders + ")",
                String.class, args.toArray()));
    }
}
