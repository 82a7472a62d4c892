/*
 * Checks what RolesApi and the role permissions resource refuse, and that each refusal leaves the
 * stored roles unchanged. The first test covers unknown permissions, permissions that exist but
 * are not global, name clashes that ignore case and surrounding spaces, and unknown roles, each
 * with its own exception type. The second test logs in as different users to show that reading
 * needs security view or edit, that writing needs security edit, and that granting or removing
 * admin is left to the admin. Each test gets its own RolesContext, closed afterwards together with
 * the login.
 */
package com.torrotro.xlrelease.api.v1.impl;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.rest.api.PermissionResource;
import com.torrotro.deployit.engine.api.security.Role;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.repository.ItemAlreadyExistsException;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.xlrelease.api.internal.RolePermissionsResource;
import com.torrotro.xlrelease.api.v1.RolesApi;
import com.torrotro.xlrelease.api.v1.filters.RolePrincipalsFilters;
import com.torrotro.xlrelease.api.v1.views.RoleView;
import com.torrotro.xlrelease.exception.LogFriendlyNotFoundException;
import com.torrotro.xlrelease.views.RolePermissionsView;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

import static com.torrotro.xlrelease.api.v1.impl.RolesContext.loginAs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** What RolesApi and the role permissions resource refuse. */
class GlobalRoleRefusalsTest {
    private final AnnotationConfigApplicationContext context = RolesContext.create();
    private final RolesApi rolesApi = context.getBean(RolesApi.class);
    private final RolePermissionsResource rolePermissions = context.getBean(RolePermissionsResource.class);

    @AfterEach
    void close() {
        SecurityContextHolder.clearContext();
        context.close();
    }

    @Test
    void unknownAndNonGlobalPermissionsAndNameClashesAreRefusedAndNothingIsWritten() {
        loginAs("admin");
        // Developers exists before the refusals, so the clashes and the update have a role to hit,
        // and the checks further down can show it unchanged.
        rolesApi.create("Developers", role("Developers", "folder#create_top_level"));

        // The message names the unknown permissions of the whole batch, "a" and "b", each once,
        // although "b" appears in both roles. Testers is refused with the batch despite its valid
        // audit#all, as the search below shows.
        assertEquals("Unknown permissions found: 'a, b'", assertThrows(Checks.IncorrectArgumentException.class,
                () -> rolesApi.create(List.of(role("Testers", "b", "audit#all"), role("Others", "a", "b")))).getMessage());
        // release#view is known but not global, so it gets the "Not applicable" message rather
        // than the "Unknown" one.
        assertEquals("Not applicable permissions found: 'release#view'", assertThrows(Checks.IncorrectArgumentException.class,
                () -> rolesApi.update("Developers", role("Developers", "release#view"))).getMessage());
        // " DEVELOPERS " clashes with Developers once it is trimmed and compared regardless of
        // case, and Testers, first in the batch, is not stored either.
        assertThrows(ItemAlreadyExistsException.class, () -> rolesApi.create(List.of(role("Testers"), role(" DEVELOPERS "))));
        // On create, a body name that differs from the path name only in case is still refused as
        // a bad argument.
        assertThrows(Checks.IncorrectArgumentException.class, () -> rolesApi.create("Testers", role("testers")));
        // Testers does not exist yet, so the whole update batch is refused as not found, and
        // Developers in the same batch keeps its permission.
        assertThrows(LogFriendlyNotFoundException.class, () -> rolesApi.update(List.of(role("Developers"), role("Testers"))));
        // Developers is still the only role, with its single permission, so none of the refused
        // calls wrote anything.
        assertEquals(List.of("Developers"), rolesApi.searchRoles(new RolePrincipalsFilters(null, null), 0, 100).stream().map(RoleView::getName).toList());
        assertEquals(Set.of("folder#create_top_level"), rolesApi.getRole("Developers").getPermissions());

        rolesApi.create("Testers", role("Testers"));
        // Renaming onto "developers" clashes with Developers regardless of case.
        assertThrows(ItemAlreadyExistsException.class, () -> rolesApi.rename("Testers", "developers"));
        assertThrows(LogFriendlyNotFoundException.class, () -> rolesApi.rename("Nobody", "Somebody"));
        // An unknown role gives LogFriendlyNotFoundException on rename but NotFoundException on
        // delete, so the two are asserted separately.
        assertThrows(NotFoundException.class, () -> rolesApi.delete("Nobody"));

        // The role permissions resource refuses the same permissions, through the security resource.
        RolePermissionsView view = new RolePermissionsView();
        // The view names the role by the id read through RolesApi, so both entry points act on the
        // same stored role.
        view.setRole(new Role(rolesApi.getRole("Testers").getId(), "Testers"));
        view.setPermissions(List.of("nothing#at_all"));
        // A permission name that is not known at all fails in the security resource with
        // UnknownPermissionException.
        assertThrows(PermissionResource.UnknownPermissionException.class, () -> rolePermissions.setGlobalRolePermissions(List.of(view)));
        view.setPermissions(List.of("folder#view"));
        // folder#view is known but not global, so this call fails with an argument error instead.
        assertThrows(Checks.IncorrectArgumentException.class, () -> rolePermissions.setGlobalRolePermissions(List.of(view)));
        // After both refusals Testers still has no permissions.
        assertEquals(Set.of(), rolesApi.getRole("Testers").getPermissions());
    }

    @Test
    void readingNeedsViewOrEditSecurityWritingEditSecurityAndAdminIsGrantedOrTakenByTheAdminOnly() {
        loginAs("admin");
        // Three roles are created in one batch, one each for security view, security edit and
        // admin.
        rolesApi.create(List.of(role("Viewers", "security#view"), role("Editors", "security#edit"), role("Admins", "admin")));
        // Principals are added by update, which replaces the permissions too, so the same
        // permission is passed again.
        rolesApi.update("Viewers", withPrincipal(role("Viewers", "security#view"), "vic"));
        rolesApi.update("Editors", withPrincipal(role("Editors", "security#edit"), "eve"));

        loginAs("mallory");
        // mallory is a principal of no role, so even reading a role is denied.
        assertThrows(PermissionDeniedException.class, () -> rolesApi.getRole("Viewers"));

        // vic holds security#view through Viewers and can read a role. Creating and deleting roles
        // and reading the permission listing are denied to vic.
        loginAs("vic");
        assertEquals("Editors", rolesApi.getRole("Editors").getName());
        assertThrows(PermissionDeniedException.class, () -> rolesApi.create("Other", role("Other")));
        assertThrows(PermissionDeniedException.class, () -> rolesApi.delete("Editors"));
        assertThrows(PermissionDeniedException.class, rolePermissions::getGlobalRolePermissions);

        loginAs("eve");
        // eve holds security#edit and can create a role with a non-admin permission.
        rolesApi.create("Other", role("Other", "audit#all"));
        RolePermissionsView grantAdmin = new RolePermissionsView();
        grantAdmin.setRole(new Role(rolesApi.getRole("Other").getId(), "Other"));
        grantAdmin.setPermissions(List.of("admin"));
        // eve is still denied granting admin to a role.
        assertThrows(PermissionDeniedException.class, () -> rolePermissions.setGlobalRolePermissions(List.of(grantAdmin)));
        // takeAdmin sets no permissions, and the admin write below leaves Admins with an empty
        // set, so this view stands for removing admin from Admins.
        RolePermissionsView takeAdmin = new RolePermissionsView();
        takeAdmin.setRole(new Role(rolesApi.getRole("Admins").getId(), "Admins"));
        assertThrows(PermissionDeniedException.class, () -> rolePermissions.setGlobalRolePermissions(List.of(takeAdmin)));

        loginAs("admin");
        // The admin sends both views in one call. Other ends with admin alone, because its
        // audit#all is replaced rather than added to.
        rolePermissions.setGlobalRolePermissions(List.of(grantAdmin, takeAdmin));
        assertEquals(Set.of("admin"), rolesApi.getRole("Other").getPermissions());
        assertEquals(Set.of(), rolesApi.getRole("Admins").getPermissions());
    }

    /**
     * Set.of throws on a repeated element, so each permission name may be passed only once.
     */
    private static RoleView role(String name, String... permissions) {
        RoleView role = new RoleView();
        role.setName(name);
        role.setPermissions(Set.of(permissions));
        return role;
    }

    /**
     * The role's principals are replaced by this single user.
     */
    private static RoleView withPrincipal(RoleView role, String username) {
        com.torrotro.xlrelease.api.v1.views.PrincipalView principal = new com.torrotro.xlrelease.api.v1.views.PrincipalView();
        principal.setUsername(username);
        role.setPrincipals(List.of(principal));
        return role;
    }
}
