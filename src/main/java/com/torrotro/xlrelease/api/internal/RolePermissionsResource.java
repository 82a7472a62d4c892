/*
 * Reads and writes the global role-to-permission assignments. Reading requires EDIT_SECURITY and
 * merges the stored assignments with the full role list, so roles with nothing stored still appear
 * with an empty permission list. Writing also requires EDIT_SECURITY, plus ADMIN when the request
 * grants the admin permission to any role or drops it from a role that currently holds it. After
 * writing, an event announces the change.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.core.rest.api.SecurityResource;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlrelease.domain.events.GlobalRolesOrPermissionsUpdatedEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.views.RolePermissionsView;
import com.torrotro.xlrelease.views.RolesPermissionsView;

import io.micrometer.core.annotation.Timed;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Path("/roles/permissions")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class RolePermissionsResource {

    private final RoleService roleService;
    private final SecurityResource securityResource;
    private final PermissionChecker permissionChecker;
    private final XLReleaseEventBus xlReleaseEventBus;

    @Autowired
    public RolePermissionsResource(RoleService roleService, SecurityResource securityResource, PermissionChecker permissionChecker, XLReleaseEventBus xlReleaseEventBus) {
        this.roleService = roleService;
        this.securityResource = securityResource;
        this.permissionChecker = permissionChecker;
        this.xlReleaseEventBus = xlReleaseEventBus;
    }

    /**
     * @return a list of role permissions for all roles
     */
    @GET
    @Timed
    @Path("global")
    public RolesPermissionsView getGlobalRolePermissions() {
        // Reading the assignments needs the same security-editing permission as writing them.
        permissionChecker.check(PlatformPermissions.EDIT_SECURITY);
        List<RolePermissions> permissions = securityResource.readRolePermissions(PermissionChecker.GLOBAL_SECURITY_ALIAS(), null, null, null);

        // to know which roles we've seen with permissions, we need to lookup the roles by id
        Map<String, List<RolePermissions>> permissionLookup = permissions.stream().collect(Collectors.groupingBy(role -> role.getRole().getId()));

        // write list of all our supported roles to view
        List<Role> roles = roleService.getRoles();

        // Output follows the order of roleService.getRoles(). Stored entries for roles missing
        // from that list are dropped. For example, with roles A and B and only A stored, the
        // result is A's entries followed by B with an empty list.
        List<RolePermissions> rolePermissions = new ArrayList<>();
        for (Role securityRole : roles) {
            if (permissionLookup.containsKey(securityRole.getId())) {
                rolePermissions.addAll(permissionLookup.get(securityRole.getId()));
            } else {
                // no permissions stored for this role yet, so just return an empty list of permissions for it
                rolePermissions.add(new RolePermissions(new com.torrotro.deployit.engine.api.security.Role(securityRole.getId(), securityRole.getName()), new ArrayList<>()));
            }
        }

        // The view also carries the full list of global permissions, alongside the per-role
        // assignments.
        return new RolesPermissionsView(rolePermissions, XLReleasePermissions.getGlobalPermissions());
    }

    /**
     * Store permissions provided in the views for each role.
     *
     * @param rolePermissionsViews list permissions to store for each role provided.
     */
    @PUT
    @Timed
    @Path("global")
    public void setGlobalRolePermissions(List<RolePermissionsView> rolePermissionsViews) {
        // EDIT_SECURITY is checked first; the admin check comes next and only when admin is
        // involved.
        permissionChecker.check(PlatformPermissions.EDIT_SECURITY);

        // Enforce admin-only access for role changes that involve admin permission
        validateAdminPermissionAssignment(rolePermissionsViews);

        // Each view is converted and the whole list is written in one call, after all checks have
        // passed.
        List<RolePermissions> permissions = rolePermissionsViews.stream().map(RolePermissionsView::toRolePermissions).collect(Collectors.toList());
        securityResource.writeRolePermissions(PermissionChecker.GLOBAL_SECURITY_ALIAS(),  permissions);
        // Published only after the write returns, so a failed write sends no event.
        xlReleaseEventBus.publish(GlobalRolesOrPermissionsUpdatedEvent.apply());
    }

    /**
     * Requests that neither grant nor remove admin need only EDIT_SECURITY. Either case also
     * requires ADMIN.
     */
    private void validateAdminPermissionAssignment(List<RolePermissionsView> rolePermissionsViews) {
        // Check if admin role is being assigned
        boolean assigningAdminPermission = isAssigningAdminPermission(rolePermissionsViews);

        // Check if admin role is being removed
        boolean removingAdminPermission = isRemovingAdminPermission(rolePermissionsViews);

        // If either adding or removing admin permission, requires admin permission
        if (assigningAdminPermission || removingAdminPermission) {
            permissionChecker.check(PlatformPermissions.ADMIN);
        }
    }

    private boolean isAssigningAdminPermission(List<RolePermissionsView> rolePermissionsViews) {
        // Any view listing the admin permission triggers the check, even if that role already
        // holds it. Views with null permissions are skipped.
        return rolePermissionsViews.stream()
            .anyMatch(view ->
                view.getPermissions() != null &&
                view.getPermissions().contains(PlatformPermissions.ADMIN.getPermissionName())
            );
    }

    private boolean isRemovingAdminPermission(List<RolePermissionsView> rolePermissionsViews) {
        // The current assignments are read once per request and shared by all views.
        Map<String, List<String>> currentPermissionsMap = getCurrentPermissionsMap();

        return rolePermissionsViews.stream()
            .anyMatch(view -> isAdminPermissionRemovedFromRole(view, currentPermissionsMap));
    }

    private Map<String, List<String>> getCurrentPermissionsMap() {
        List<RolePermissions> currentPermissions = securityResource.readRolePermissions(PermissionChecker.GLOBAL_SECURITY_ALIAS(), null, null, null);
        // Collectors.toMap throws IllegalStateException if two stored entries share a role id, and
        // NullPointerException if a permission list is null.
        return currentPermissions.stream()
            .collect(Collectors.toMap(rp -> rp.getRole().getId(), RolePermissions::getPermissions));
    }

    private boolean isAdminPermissionRemovedFromRole(RolePermissionsView view, Map<String, List<String>> currentPermissionsMap) {
        // A view with no role, or a role with nothing stored, never counts as a removal.
        String roleId = view.getRole() != null ? view.getRole().getId() : null;
        if (roleId != null && currentPermissionsMap.containsKey(roleId)) {
            List<String> currentPerms = currentPermissionsMap.get(roleId);
            // Null permissions are treated as empty, so sending null for a role that holds admin
            // counts as removing it.
            List<String> newPerms = view.getPermissions() != null ? view.getPermissions() : new ArrayList<>();

            // True only when admin is stored now and absent from the request. For example, stored
            // [admin, login] and new [login] gives true.
            return currentPerms.contains(PlatformPermissions.ADMIN.getPermissionName()) &&
                   !newPerms.contains(PlatformPermissions.ADMIN.getPermissionName());
        }
        return false;
    }
}
