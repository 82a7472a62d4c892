/*
 * Exercises the role principals resource the UI uses: roles are created with principals, their
 * names and pages are read, the principals are replaced by id, roles are deleted by id, and a user
 * without rights is refused. The context is built here instead of by RolesContext.create. It
 * reuses RolesContext.Database and adds the configuration, tenant limit, archiving, limit and team
 * beans, together with ClassProxies. The admin makes every write in one sequence, and the later
 * steps read the roles the earlier steps stored.
 */
package com.torrotro.xlrelease.api.v1.impl;

import com.torrotro.deployit.checks.Checks.IncorrectArgumentException;
import com.torrotro.deployit.core.rest.api.SqlSecurityResource;
import com.torrotro.deployit.engine.api.security.Role;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.SqlRoleService;
import com.torrotro.xlrelease.api.internal.RolePrincipalsResource;
import com.torrotro.xlrelease.api.v1.filters.RolePrincipalsFilters;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.limits.LimitEnforcer;
import com.torrotro.xlrelease.limits.TenantTeamLimitEnforcer;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.sql.Sequences;
import com.torrotro.xlrelease.repository.sql.SqlConfigurationRepository;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;
import com.torrotro.xlrelease.repository.sql.SqlSecurityRepository;
import com.torrotro.xlrelease.repository.sql.SqlTaskRepository;
import com.torrotro.xlrelease.repository.sql.SqlTeamRepository;
import com.torrotro.xlrelease.repository.sql.SqlTenantLimitRepository;
import com.torrotro.xlrelease.repository.sql.SqlUserProfileRepository;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.ReleaseRoleService;
import com.torrotro.xlrelease.service.ArchivingService;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.TeamService;
import com.torrotro.xlrelease.views.RolePrincipalsView;
import com.torrotro.xlrelease.views.UserView;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.EnableTransactionManagement;

import static com.torrotro.xlrelease.api.v1.impl.RolesContext.loginAs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The admin manages global roles and their principals through the role principals resource the UI uses. */
class RolePrincipalsResourceTest {
    /**
     * Filters with neither a role name nor a principal match every role.
     */
    private static final RolePrincipalsFilters ALL = new RolePrincipalsFilters(null, null);

    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(RolesContext.Database.class, ClassProxies.class,
            Sequences.class, SecuredCis.class, SqlTeamRepository.class, SqlSecurityRepository.class, SqlConfigurationRepository.class,
            SqlReleaseRepository.class, SqlTaskRepository.class, SqlUserProfileRepository.class, SqlTenantLimitRepository.class, CiIdService.class,
            XLReleaseEventBus.class, SqlRoleService.class, SqlSecurityResource.class, PermissionEnforcer.class, PermissionChecker.class,
            ReleaseRoleService.class, ArchivingService.class, LimitEnforcer.class, TenantTeamLimitEnforcer.class, TeamService.class,
            RolePrincipalsResource.class);
    private final RolePrincipalsResource resource = context.getBean(RolePrincipalsResource.class);

    @AfterEach
    void close() {
        SecurityContextHolder.clearContext();
        context.close();
    }

    @Test
    void theAdminCreatesReadsUpdatesAndDeletesRolePrincipals() {
        loginAs("admin");
        // A null id creates a new role.
        resource.createOrUpdateGlobalRolePermission(view(new Role(null, "Developers"), "alice", "devs"));
        // An id of "-1" also creates a new role: after both calls, both names are listed.
        resource.createOrUpdateGlobalRolePermission(view(new Role("-1", "Auditors"), "bob"));
        // readRoleNames returns the names sorted.
        assertEquals(List.of("Auditors", "Developers"), resource.readRoleNames());

        // Index 1 is Developers because the content is sorted by name.
        RolePrincipalsView developers = resource.readRolePrincipals(ALL, 0, 100).getContent().get(1);
        // The id is generated with the prefix "Role", and the id itself is the failure message.
        assertTrue(developers.getRole().getId().startsWith("Role"), developers.getRole().getId());
        assertEquals(List.of("alice", "devs"), usernames(developers));
        assertEquals(List.of("Auditors"), resource.readRolePrincipals(ALL, 0, 1).getContent().stream().map(view -> view.getRole().getName()).toList());
        // A page size of 100 is accepted above, but 101 is refused, so 100 is the largest page
        // size.
        assertThrows(IncorrectArgumentException.class, () -> resource.readRolePrincipals(ALL, 0, 101));

        // Sending the stored role with its id replaces its principals, so alice and devs are gone.
        resource.createOrUpdateGlobalRolePermission(view(developers.getRole(), "carol"));
        assertEquals(List.of("carol"), usernames(resource.readRolePrincipals().get(1)));

        resource.deleteGlobalRolePermission(developers.getRole().getId());
        // Deleting an id that matches no role raises nothing.
        resource.deleteGlobalRolePermission("Role404");
        assertEquals(List.of("Auditors"), resource.readRoleNames());

        // carol is in no role now that Developers is deleted, so reading, creating and deleting
        // are all denied.
        loginAs("carol");
        assertThrows(PermissionDeniedException.class, () -> resource.readRolePrincipals(ALL, 0, 100));
        assertThrows(PermissionDeniedException.class, () -> resource.createOrUpdateGlobalRolePermission(view(new Role(null, "Mine"), "carol")));
        assertThrows(PermissionDeniedException.class, () -> resource.deleteGlobalRolePermission(developers.getRole().getId()));
    }

    private static RolePrincipalsView view(Role role, String... principals) {
        // The principals are built with a null full name; only the username is used.
        return new RolePrincipalsView(role, List.of(principals).stream().map(name -> new UserView(name, null)).toList());
    }

    private static List<String> usernames(RolePrincipalsView view) {
        return view.getPrincipals().stream().map(UserView::getUsername).toList();
    }

    /** TeamService is injected by its class, as in the server, whose AOP configuration proxies classes. */
    @Configuration
    @EnableTransactionManagement(proxyTargetClass = true)
    static class ClassProxies {
    }
}
