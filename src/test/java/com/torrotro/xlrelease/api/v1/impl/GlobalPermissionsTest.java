/*
 * Checks that the permissions API lists the nine global permissions in a fixed order, and that,
 * taken as a set, this list matches every registered permission whose level is global. It also
 * checks that none of them is a release permission. It then creates a role holding all of them and
 * reads it back, which shows that each one can be granted. The test gets a new RolesContext, which
 * is closed after it together with the login.
 */
package com.torrotro.xlrelease.api.v1.impl;

import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.api.v1.PermissionsApi;
import com.torrotro.xlrelease.api.v1.RolesApi;
import com.torrotro.xlrelease.api.v1.views.RoleView;
import com.torrotro.xlrelease.security.XLReleasePermissions;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

import static com.torrotro.xlrelease.api.v1.impl.RolesContext.loginAs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The global permissions are listed, and exactly those can be granted to roles. */
class GlobalPermissionsTest {
    private final AnnotationConfigApplicationContext context = RolesContext.create();

    @AfterEach
    void close() {
        // The login from loginAs lives on the thread's security context, so it is cleared here and
        // cannot carry into the next test.
        SecurityContextHolder.clearContext();
        context.close();
    }

    @Test
    void theGlobalPermissionsAreListedAndAllOfThemCanBeGrantedToARole() {
        List<String> global = context.getBean(PermissionsApi.class).getGlobalPermissions();
        // This is a list comparison, so the order returned by getGlobalPermissions is part of what
        // is checked.
        assertEquals(List.of("admin", "security#edit", "security#view", "audit#all", "folder#create_top_level", "global_variables#edit",
                "global_blackout#edit", "script#create_edit", "runner#edit"), global);
        // This is a set comparison against every permission of the GLOBAL level, so a global
        // permission missing from the API list fails here.
        assertEquals(new HashSet<>(global), Permission.getAll().stream().filter(permission -> Permission.GLOBAL.equals(permission.getLevel()))
                .map(Permission::getPermissionName).collect(Collectors.toSet()));
        assertTrue(XLReleasePermissions.getReleasePermissions().stream().noneMatch(global::contains));

        // RolesApi checks the current user, so a user must be logged in before any role is
        // written.
        loginAs("admin");
        RolesApi rolesApi = context.getBean(RolesApi.class);
        RoleView all = new RoleView();
        all.setName("Everything");
        all.setPermissions(new HashSet<>(global));
        rolesApi.create("Everything", all);
        // Equal sets show that the role keeps every listed permission and gains none.
        assertEquals(new HashSet<>(global), rolesApi.getRole("Everything").getPermissions());
    }
}
