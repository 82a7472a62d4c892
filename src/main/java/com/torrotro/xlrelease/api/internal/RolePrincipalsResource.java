/*
 * Serves the global role endpoints under /roles: a list of role names, a paged list of role
 * principals, and create, update or delete of one global role. Each principals read and each write
 * first calls the permission checker with EDIT_SECURITY. Both writes look up the stored role
 * before changing it. They then pass the old state, and for an update the new one too, to
 * RolePrincipalEventPublisher, and publish a GlobalRolesOrPermissionsUpdatedEvent on the event
 * bus. The paged endpoint and the deprecated list method share one private reader, so the
 * permission check sits in that one place.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.rest.api.DtoReader;
import com.torrotro.deployit.engine.api.security.RolePrincipals;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlrelease.api.v1.filters.RolePrincipalsFilters;
import com.torrotro.xlrelease.domain.events.GlobalRolesOrPermissionsUpdatedEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.ReleaseRoleService;
import com.torrotro.xlrelease.service.TeamService;
import com.torrotro.xlrelease.utils.RolePrincipalEventPublisher;
import com.torrotro.xlrelease.views.RolePrincipalsView;

import io.micrometer.core.annotation.Timed;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Controller;

@Path("/roles")
@Consumes("application/json")
@Produces("application/json")
@Controller
public class RolePrincipalsResource {

    /**
     * Used for a debug line on each create or update and a trace line when a role id is not found.
     */
    private static final Logger logger = LoggerFactory.getLogger(RolePrincipalsResource.class);

    private final PermissionChecker permissionChecker;
    private final RoleService roleService;
    private final TeamService teamService;
    private final ReleaseRoleService releaseRoleService;
    private final XLReleaseEventBus xlReleaseEventBus;
    /**
     * Built once per resource instance rather than injected; it turns RolePrincipals DTOs into
     * Role objects.
     */
    private final DtoReader dtoReader = new DtoReader();

    @Autowired
    public RolePrincipalsResource(final PermissionChecker permissionChecker,
                                  final RoleService roleService,
                                  final TeamService teamService,
                                  final ReleaseRoleService releaseRoleService,
                                  final XLReleaseEventBus xlReleaseEventBus) {
        this.permissionChecker = permissionChecker;
        this.roleService = roleService;
        this.teamService = teamService;
        this.releaseRoleService = releaseRoleService;
        this.xlReleaseEventBus = xlReleaseEventBus;
    }

    @GET
    @Timed
    @Path("names")
    public List<String> readRoleNames() {
        // Names come in the order roleService.getRoles() returns them, and duplicate names are
        // kept.
        return roleService.getRoles().stream()
                .map(Role::getName)
                .collect(Collectors.toList());
    }


    @GET
    @Timed
    @Path("principals")
    public Page<RolePrincipalsView> readRolePrincipals(@BeanParam RolePrincipalsFilters filters,
                                                       @QueryParam("page") @DefaultValue("0") int page,
                                                       @QueryParam("resultsPerPage") @DefaultValue("100") int resultsPerPage) {
        // Caps the page size at 100, so resultsPerPage=250 is rejected before any lookup. The page
        // index itself is not checked here.
        Checks.checkArgument(resultsPerPage <= 100L,
                "Number of results per page cannot be more than %d", 100L);
        PageRequest pageable = PageRequest.of(page, resultsPerPage);
        return readRolePrincipals(filters, pageable);
    }

    /**
     * Has no HTTP method annotation, so JAX-RS does not route requests to it; it is reachable only
     * as a Java call.
     */
    @Timed
    @Deprecated(since = "24.1")
    public List<RolePrincipalsView> readRolePrincipals() {
        // Passes null for both filter fields and an unpaged request, so getContent() returns every
        // matching view in one list.
        RolePrincipalsFilters filters = new RolePrincipalsFilters(null, null);
        Page<RolePrincipalsView> results = readRolePrincipals(filters, Pageable.unpaged());
        return results.getContent();
    }

    @PUT
    @Timed
    @Path("principals")
    public void createOrUpdateGlobalRolePermission(final RolePrincipalsView rolePrincipalsView) {
        // Runs before the body is converted or any id is generated, so a caller without
        // EDIT_SECURITY triggers none of those steps.
        permissionChecker.check(PlatformPermissions.EDIT_SECURITY);

        RolePrincipals rolePrincipals = rolePrincipalsView.toRolePrincipals();
        // Runs on the DTO's role before it is read into a Role, so any id assigned here is the one
        // used for the lookup below.
        teamService.generateIdIfNecessary(rolePrincipals.getRole());

        // The reader takes a list, so the single DTO is wrapped in a one-element list and element
        // 0 is the result.
        Role role = dtoReader.readRoleAssignments(Collections.singletonList(rolePrincipals)).get(0);
        logger.debug(String.format("createOrUpdateGlobalRolePermission: role := %s / %s", role.getId(), role.getName()));

        // Must run before createOrUpdateRole so it captures the state before the change. It is
        // empty when the id is new.
        Optional<Role> originalRole = getRole(role.getId());
        roleService.createOrUpdateRole(role);

        // Gets the old role, which may be empty, together with the new one, so the publisher can
        // tell a create from an update.
        RolePrincipalEventPublisher.publishCreateOrUpdate(originalRole, role);
        xlReleaseEventBus.publish(GlobalRolesOrPermissionsUpdatedEvent.apply());
    }

    @DELETE
    @Timed
    @Path("principals/{roleId:.*}")
    public void deleteGlobalRolePermission(@PathParam("roleId") String roleId) {
        permissionChecker.check(PlatformPermissions.EDIT_SECURITY);

        Optional<Role> role = getRole(roleId);
        // An unknown id is a silent no-op: nothing is deleted and no event is published.
        if (role.isPresent()) {
            roleService.deleteById(roleId);
            RolePrincipalEventPublisher.publishDelete(role);
            xlReleaseEventBus.publish(GlobalRolesOrPermissionsUpdatedEvent.apply());
        }
    }

    /**
     * Both public readers go through here, so the EDIT_SECURITY check covers the paged endpoint
     * and the deprecated list method alike.
     */
    private Page<RolePrincipalsView> readRolePrincipals(RolePrincipalsFilters filters, Pageable pageable) {
        permissionChecker.check(PlatformPermissions.EDIT_SECURITY);
        return releaseRoleService.getGlobalRolePrincipalViews(filters, pageable);
    }

    /**
     * Turns NotFoundException into an empty Optional; any other exception from the role service
     * still propagates to the caller.
     */
    private Optional<Role> getRole(final String roleId) {
        try {
            Role role = roleService.getRoleForRoleId(roleId);
            return Optional.of(role);
        } catch (NotFoundException nfe) {
            logger.trace(nfe.getMessage());
            return Optional.empty();
        }
    }
}
