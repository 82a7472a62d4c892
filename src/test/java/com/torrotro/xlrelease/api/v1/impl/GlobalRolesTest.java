/*
 * Drives RolesApi as the admin through search, create, read, update, rename and delete of global
 * roles. After each change it asks the PermissionEnforcer what a user or group member now holds. A
 * permission reaches both users named as principals and members of groups named as principals, and
 * group names match regardless of case. The second test reads the permissions of every role
 * through the role permissions resource and writes one role back. The helpers role, names and user
 * build views and authentications, and user does not touch the current login.
 */
package com.torrotro.xlrelease.api.v1.impl;

import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlrelease.api.internal.RolePermissionsResource;
import com.torrotro.xlrelease.api.v1.RolesApi;
import com.torrotro.xlrelease.api.v1.filters.RolePrincipalsFilters;
import com.torrotro.xlrelease.api.v1.views.PrincipalView;
import com.torrotro.xlrelease.api.v1.views.RoleView;
import com.torrotro.xlrelease.domain.UserProfile;
import com.torrotro.xlrelease.repository.UserProfileRepository;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.views.RolePermissionsView;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

import static com.torrotro.xlrelease.api.v1.impl.RolesContext.loginAs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The admin manages global roles, their principals and global permissions. */
class GlobalRolesTest {
    private final AnnotationConfigApplicationContext context = RolesContext.create();
    private final RolesApi rolesApi = context.getBean(RolesApi.class);
    private final RolePermissionsResource rolePermissions = context.getBean(RolePermissionsResource.class);
    /**
     * The enforcer judges the Authentication objects built by user, independently of the logged-in
     * admin.
     */
    private final PermissionEnforcer enforcer = context.getBean(PermissionEnforcer.class);

    @AfterEach
    void close() {
        SecurityContextHolder.clearContext();
        context.close();
    }

    @Test
    void theAdminSearchesCreatesReadsUpdatesRenamesAndDeletesRoles() {
        loginAs("admin");
        // The stored profile lets alice's principal view carry a full name, while "devs" has no
        // profile and comes back with a null full name.
        context.getBean(UserProfileRepository.class).create(new UserProfile("alice", "alice@example.com", "Alice Smith", true, null));

        rolesApi.create("Developers", role("Developers", Set.of("alice", "devs"), Set.of(XLReleasePermissions.CREATE_TOP_LEVEL_FOLDER.getPermissionName())));
        // " Auditors " is stored trimmed, as the search below shows. Operators has no principals
        // and no permissions.
        rolesApi.create(List.of(role(" Auditors ", Set.of("bob"), Set.of(XLReleasePermissions.AUDIT_ALL.getPermissionName())), role("Operators", Set.of(), Set.of())));

        // An unfiltered search returns the roles sorted by name.
        assertEquals(List.of("Auditors", "Developers", "Operators"), names(rolesApi.searchRoles(new RolePrincipalsFilters(null, null), 0, 100)));
        // Page 1 with size 2 skips the first two roles, Auditors and Developers, which leaves
        // Operators.
        assertEquals(List.of("Operators"), names(rolesApi.searchRoles(new RolePrincipalsFilters(null, null), 1, 2)));
        // The second filter matches principal names regardless of case, so "ALI" finds the role
        // holding alice.
        assertEquals(List.of("Developers"), names(rolesApi.searchRoles(new RolePrincipalsFilters(null, "ALI"), 0, 100)));
        // The first filter matches part of a role name, so "dit" finds Auditors.
        assertEquals(List.of("Auditors"), names(rolesApi.searchRoles(new RolePrincipalsFilters("dit", null), 0, 100)));

        // The lookup by name ignores case.
        RoleView developers = rolesApi.getRole("developers");
        assertEquals("Developers", developers.getName());
        assertEquals(Set.of("folder#create_top_level"), developers.getPermissions());
        assertEquals(Map.of("alice", "Alice Smith", "devs", "-"), developers.getPrincipals().stream()
                .collect(Collectors.toMap(PrincipalView::getUsername, principal -> principal.getFullname() == null ? "-" : principal.getFullname())));

        // A member of the group "devs" holds the role's global permission, and only that one.
        Authentication carol = user("carol", "DEVS");
        assertTrue(enforcer.hasPermission(carol, XLReleasePermissions.CREATE_TOP_LEVEL_FOLDER));
        assertFalse(enforcer.hasPermission(carol, XLReleasePermissions.AUDIT_ALL));
        assertFalse(enforcer.isAdmin(carol));

        // An update replaces the principals and the permissions; the path names the role.
        rolesApi.update("developers", role("ignored", Set.of("carol"), Set.of(PlatformPermissions.ADMIN.getPermissionName())));
        RoleView updated = rolesApi.getRole("Developers");
        assertEquals(developers.getId(), updated.getId());
        assertEquals("developers", updated.getName());
        assertEquals(List.of("carol"), updated.getPrincipals().stream().map(PrincipalView::getUsername).toList());
        assertTrue(enforcer.isAdmin(user("carol")));
        // Holding admin also grants permissions outside the global set, such as viewing releases.
        assertTrue(enforcer.hasPermission(user("carol"), XLReleasePermissions.VIEW_RELEASE));
        // devs was replaced by carol, so members of devs lose the permission.
        assertFalse(enforcer.hasPermission(user("dave", "devs"), XLReleasePermissions.CREATE_TOP_LEVEL_FOLDER));

        // A renamed role keeps its id, principals and permissions.
        rolesApi.rename("developers", "Engineers");
        RoleView engineers = rolesApi.getRole("Engineers");
        assertEquals(developers.getId(), engineers.getId());
        assertEquals(Set.of("admin"), engineers.getPermissions());
        // After the rename, the old name no longer resolves.
        assertThrows(NotFoundException.class, () -> rolesApi.getRole("developers"));

        // Deleting by a name in another case still finds the role, and carol loses admin with it.
        rolesApi.delete("engineers");
        assertEquals(List.of("Auditors", "Operators"), names(rolesApi.searchRoles(new RolePrincipalsFilters(null, null), 0, 100)));
        assertFalse(enforcer.isAdmin(user("carol")));
    }

    @Test
    void theRolePermissionsResourceReadsAndWritesTheGlobalPermissionsOfEveryRole() {
        loginAs("admin");
        rolesApi.create(List.of(role("Auditors", Set.of("bob"), Set.of()), role("Developers", Set.of("devs"), Set.of("folder#create_top_level"))));

        List<RolePermissions> read = rolePermissions.getGlobalRolePermissions().getRolePermissions();
        // The resource lists the roles in name order, and a role with no permissions gets an empty
        // list.
        assertEquals(List.of("Auditors", "Developers"), read.stream().map(assignment -> assignment.getRole().getName()).toList());
        assertEquals(List.of(List.of(), List.of("folder#create_top_level")), read.stream().map(RolePermissions::getPermissions).toList());
        // The listing also carries the global permission names, equal to
        // XLReleasePermissions.getGlobalPermissions.
        assertEquals(XLReleasePermissions.getGlobalPermissions(), rolePermissions.getGlobalRolePermissions().getGlobalPermissions());

        RolePermissionsView auditors = new RolePermissionsView();
        // The role from the listing carries its id, which tells the write which role to change.
        auditors.setRole(read.get(0).getRole());
        auditors.setPermissions(List.of("audit#all", "security#view"));
        // Only Auditors is sent, and Developers keeps its permission, so roles left out of the
        // list are not changed.
        rolePermissions.setGlobalRolePermissions(List.of(auditors));

        assertEquals(Set.of("audit#all", "security#view"), rolesApi.getRole("Auditors").getPermissions());
        assertEquals(Set.of("folder#create_top_level"), rolesApi.getRole("Developers").getPermissions());
        // bob, as a principal of Auditors, now holds the security view permission.
        assertTrue(enforcer.hasPermission(user("bob"), PlatformPermissions.VIEW_SECURITY));
    }

    private static RoleView role(String name, Set<String> principals, Set<String> permissions) {
        RoleView role = new RoleView();
        role.setName(name);
        role.setPrincipals(principals.stream().map(username -> {
            PrincipalView principal = new PrincipalView();
            principal.setUsername(username);
            return principal;
        }).toList());
        role.setPermissions(permissions);
        return role;
    }

    private static List<String> names(List<RoleView> roles) {
        return roles.stream().map(RoleView::getName).toList();
    }

    private static Authentication user(String username, String... groups) {
        // The token is authenticated with null credentials and the groups as authorities, like
        // loginAs, but it is not set as the current login.
        return UsernamePasswordAuthenticationToken.authenticated(username, null, java.util.Arrays.stream(groups).map(SimpleGrantedAuthority::new).toList());
    }
}
