/*
 * Serves global role management through the roles API: listing, reading, creating, updating,
 * deleting and renaming roles together with their principals and permissions. Every public
 * operation first clears every cache of the optional security cache manager, then checks the
 * caller's platform permission, and only then calls the release role service. Reads join a
 * role-with-principals view to a separate permission lookup and build a RoleView in
 * assembleRoleView. Writes validate permission names in checkPermissions, match role names after
 * trimming and lower-casing, and hand the service one batch array of requests. The single-role
 * create and update forward to their list forms.
 */
package com.torrotro.xlrelease.api.v1.impl;

import com.torrotro.deployit.repository.ItemAlreadyExistsException;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlrelease.api.v1.RolesApi;
import com.torrotro.xlrelease.api.v1.filters.RolePrincipalsFilters;
import com.torrotro.xlrelease.api.v1.views.PrincipalView;
import com.torrotro.xlrelease.api.v1.views.RoleView;
import com.torrotro.xlrelease.exception.LogFriendlyNotFoundException;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.ReleaseRoleService;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.views.RolePrincipalsView;

import io.micrometer.core.annotation.Timed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.CacheManager;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Controller;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkTrue;
import static com.torrotro.xlrelease.utils.Collectors.toMap;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toSet;

@Controller
public class RolesApiImpl implements RolesApi {
    private static final Logger logger = LoggerFactory.getLogger(RolesApiImpl.class);

    private final PermissionChecker permissions;
    private final ReleaseRoleService releaseRoleService;
    /**
     * When no cache manager bean is supplied, this is empty and cache invalidation does nothing.
     */
    private final Optional<CacheManager> cacheManager;

    public RolesApiImpl(PermissionChecker permissions, ReleaseRoleService releaseRoleService, @Qualifier("securityCacheManager") Optional<CacheManager> cacheManager) {
        this.permissions = permissions;
        this.releaseRoleService = releaseRoleService;
        this.cacheManager = cacheManager;
    }

    @Timed
    @Override
    public List<RoleView> searchRoles(RolePrincipalsFilters filters, Integer page, Integer resultsPerPage) {
        logger.trace("Entering getRoles(page={}, resultsPerPage={})", page, resultsPerPage);

        // Clears cached security data before the permission check and the service reads, so
        // neither works from cached entries.
        invalidateCachesIfNecessary();

        // Holding any one of the three permissions is enough to read roles.
        permissions.checkAny(PlatformPermissions.EDIT_SECURITY, PlatformPermissions.VIEW_SECURITY, XLReleasePermissions.AUDIT_ALL);
        // Spring's PageRequest is zero-based and rejects a negative page or a page size below one;
        // a null page or size fails when it is unboxed.
        PageRequest pageable = PageRequest.of(page, resultsPerPage);
        List<RolePrincipalsView> rolePrincipalsViews = releaseRoleService.getGlobalRolePrincipalViews(filters, pageable).getContent();

        // Collects the ids of the page's roles so that their permissions are fetched in one call
        // rather than once per role.
        final String[] roleIds = rolePrincipalsViews.stream().map(r -> r.getRole().getId()).toArray(String[]::new);
        final Map<String, Set<String>> allRolePermissions = releaseRoleService.getGlobalRolePermissions(roleIds);

        // A role whose id is missing from the permission map gets an empty permission set in
        // assembleRoleView.
        List<RoleView> result = rolePrincipalsViews.stream()
                .map(rolePrincipalsView -> assembleRoleView(rolePrincipalsView, allRolePermissions))
                .toList();

        logger.trace("Exiting getRoles(page={}, resultsPerPage={}). Found {} roles. Results:\n{}", page, resultsPerPage, result.size(), result);
        return result;
    }

    @Timed
    @Override
    public RoleView getRole(String roleName) {
        logger.trace("Entering getRole(roleName={})", roleName);

        invalidateCachesIfNecessary();

        permissions.checkAny(PlatformPermissions.EDIT_SECURITY, PlatformPermissions.VIEW_SECURITY, XLReleasePermissions.AUDIT_ALL);

        RolePrincipalsView rolePrincipalsView = releaseRoleService.getGlobalRolePrincipalsView(roleName);

        String roleId = rolePrincipalsView.getRole().getId();
        Set<String> rolePermissions = releaseRoleService.getRolePermissions(roleId);

        // Wraps the single permission set in a one-entry map so that the same assembler serves
        // both reads.
        RoleView result = assembleRoleView(rolePrincipalsView, Map.of(roleId, rolePermissions));

        logger.trace("Exiting getRole(roleName={}). Result:\n{}", roleName, result);

        return result;
    }

    @Timed
    @Override
    public void create(String roleName, RoleView roleView) {
        logger.trace("Entering create(roleName={}, role={})", roleName, roleView);

        invalidateCachesIfNecessary();

        permissions.check(PlatformPermissions.EDIT_SECURITY);

        // The path name must equal the body name exactly, with no trimming or case folding, so
        // "Ops" against "ops" fails here even though the list create compares names
        // case-insensitively.
        checkTrue(roleName.equals(roleView.getName()), "Role name '%s' given in the path is not equal to the role '%s' defined in the provided object", roleName, roleView.getName());

        create(Collections.singletonList(roleView));

        logger.trace("Exiting create(roleName={}, role={})", roleName, roleView);
    }

    @Timed
    @Override
    public void create(List<RoleView> roleViews) {
        logger.trace("Entering create(roles={})", roleViews);

        invalidateCachesIfNecessary();

        permissions.check(PlatformPermissions.EDIT_SECURITY);

        // Permission names are validated before any existing roles are read, so a bad permission
        // rejects the whole batch.
        checkPermissions(roleViews);

        // Names are normalised for comparison only, e.g. " Ops " becomes "ops".
        List<String> lowerRoleNames = roleViews.stream().map(roleView -> roleView.getName().trim().toLowerCase()).toList();

        // The whole batch is rejected if any name matches an existing global role after trimming
        // and lower-casing; only the first match found is reported.
        Optional<Role> role = releaseRoleService.getGlobalRoles().stream().filter(r -> lowerRoleNames.contains(r.getName().trim().toLowerCase())).findFirst();

        if (role.isPresent()) {
            throw new ItemAlreadyExistsException("Role '%s' already exist. Maybe you wanted to update it?", role.get().getName());
        }

        List<ReleaseRoleService.RoleCreateRequest> createRequests = new ArrayList<>();

        roleViews.forEach(roleView -> {
            // The stored name is trimmed but keeps its case.
            String roleName = roleView.getName().trim();
            // Principals are reduced to a set of usernames, so repeated usernames collapse and
            // full names are not passed on.
            Set<String> rolePrincipals = roleView.getPrincipals().stream().map(PrincipalView::getUsername).collect(toSet());
            Set<String> rolePermissions = roleView.getPermissions();

            createRequests.add(new ReleaseRoleService.RoleCreateRequest(roleName, rolePrincipals, rolePermissions));
        });

        // All roles go to the service in a single call.
        releaseRoleService.createGlobalRoleAndRolePermissions(createRequests.toArray(new ReleaseRoleService.RoleCreateRequest[0]));

        logger.trace("Exiting create(roles={})", roleViews);
    }

    @Timed
    @Override
    public void update(String roleName, RoleView roleView) {
        logger.trace("Entering update(roleName={}, roles={})", roleName, roleView);

        invalidateCachesIfNecessary();

        permissions.check(PlatformPermissions.EDIT_SECURITY);

        // The path name overwrites the body name instead of being compared with it, unlike the
        // single-role create.
        roleView.setName(roleName);

        update(Collections.singletonList(roleView));

        logger.trace("Exiting update(roleName={}, roles={})", roleName, roleView);
    }

    @Timed
    @Override
    public void update(List<RoleView> roleViews) {
        logger.trace("Entering update(roles={})", roleViews);

        invalidateCachesIfNecessary();

        permissions.check(PlatformPermissions.EDIT_SECURITY);

        checkPermissions(roleViews);

        List<String> roleNamesToUpdate = roleViews.stream().map(roleView -> roleView.getName().trim().toLowerCase()).toList();

        List<Role> roles = releaseRoleService.getGlobalRoles();

        // Keys are trimmed, lower-cased names, which lets updates find roles regardless of case or
        // surrounding spaces.
        Map<String, Role> rolesByName = roles.stream().collect(toMap(
                role -> role.getName().trim().toLowerCase(),
                Function.identity()));

        // Every requested name must exist before any update is sent; the first missing one is
        // reported in its lower-cased form.
        Optional<String> firstNonExistent = roleNamesToUpdate
                .stream()
                .filter(r -> !rolesByName.containsKey(r))
                .findFirst();

        if (firstNonExistent.isPresent()) {
            throw new LogFriendlyNotFoundException("Role '%s' does not exist. Maybe you wanted to create it?", firstNonExistent.get());
        }

        List<ReleaseRoleService.RoleUpdateRequest> updateRequests = new ArrayList<>();

        roleViews.forEach(roleView -> {
            String roleName = roleView.getName().trim();
            // The lookup cannot miss, because the check above has already confirmed that every
            // normalised name is a key.
            String roleId = rolesByName.get(roleName.toLowerCase()).getId();

            Set<String> rolePrincipals = roleView.getPrincipals().stream().map(PrincipalView::getUsername).collect(toSet());

            // The request pairs the existing role's id with the name as given, so its case may
            // differ from the stored name.
            updateRequests.add(new ReleaseRoleService.RoleUpdateRequest(roleId, roleName, rolePrincipals, roleView.getPermissions()));
        });

        releaseRoleService.updateGlobalRoleAndRolePermissions(updateRequests.toArray(new ReleaseRoleService.RoleUpdateRequest[0]));

        logger.trace("Exiting update(roles={})", roleViews);
    }

    @Timed
    @Override
    public void delete(String roleName) {
        logger.trace("Entering delete(roleName={})", roleName);

        invalidateCachesIfNecessary();

        permissions.check(PlatformPermissions.EDIT_SECURITY);

        // No existence check is made here; what happens for an unknown name depends on the
        // service.
        releaseRoleService.deleteGlobalRole(roleName);

        logger.trace("Exiting delete(roleName={})", roleName);
    }

    @Timed
    @Override
    public void rename(String roleName, String newName) {
        logger.trace("Entering rename(roleName={}, newName={})", roleName, newName);

        invalidateCachesIfNecessary();

        permissions.check(PlatformPermissions.EDIT_SECURITY);

        // The source role must exist and the target name must be free before the rename is sent.
        if (!releaseRoleService.globalRoleExists(roleName)) {
            throw new LogFriendlyNotFoundException("Role '%s' does not exist. Maybe you wanted to create it first?", roleName);
        }
        if (releaseRoleService.globalRoleExists(newName)) {
            throw new ItemAlreadyExistsException("Role '%s' already exist.", newName);
        }
        releaseRoleService.renameGlobalRole(roleName, newName);

        logger.trace("Exiting rename(roleName={}, newName={})", roleName, newName);
    }

    /**
     * Builds the API view from a role-with-principals view; the role's id selects its permissions
     * from the given map.
     */
    private RoleView assembleRoleView(RolePrincipalsView rolePrincipalsView, Map<String, Set<String>> rolePermissions) {
        RoleView roleView = new RoleView();
        String roleId = rolePrincipalsView.getRole().getId();

        roleView.setId(roleId);
        roleView.setName(rolePrincipalsView.getRole().getName());
        // Each principal keeps only its username and full name.
        roleView.setPrincipals(rolePrincipalsView.getPrincipals().stream().map(userView -> {
            PrincipalView principalView = new PrincipalView();

            principalView.setUsername(userView.getUsername());
            principalView.setFullname(userView.getFullName());

            return principalView;
        }).toList());

        // The permission set is copied into a new HashSet, so the view does not hold the map's own
        // set.
        Set<String> rolePermissionsOrDefault = rolePermissions.getOrDefault(roleId, Collections.emptySet());
        roleView.setPermissions(new HashSet<>(rolePermissionsOrDefault));

        return roleView;
    }

    /**
     * Validates in two passes: first that each permission name is known, then that the known
     * permissions apply to global security.
     */
    private void checkPermissions(final List<RoleView> roleViewList) {
        // A TreeSet sorts and de-duplicates the unknown names for the message, e.g. "b", "a", "b"
        // across roles are reported as "a, b".
        Set<String> unknownPermissions = new TreeSet<>();

        // A name counts as unknown when Permission.find returns null for it.
        roleViewList.forEach(roleView -> unknownPermissions.addAll(roleView.getPermissions().stream().filter(p -> Permission.find(p) == null).toList()));
        checkArgument(unknownPermissions.isEmpty(), "Unknown permissions found: '%s'", String.join(", ", unknownPermissions));

        Set<Permission> allPermissions = new HashSet<>();

        // Nulls are filtered out again, although the check above has already rejected any unknown
        // name.
        roleViewList.forEach(roleView -> allPermissions.addAll(roleView.getPermissions().stream().map(Permission::find).filter(Objects::nonNull).toList()));

        // Whatever permissions this call returns for the global security alias must be empty, or
        // their names are reported and the request is rejected.
        Collection<Permission> notApplicableTo = Permissions.isApplicableTo(allPermissions, PermissionChecker.GLOBAL_SECURITY_ALIAS(), false);
        checkArgument(notApplicableTo.isEmpty(),
                "Not applicable permissions found: '%s'", notApplicableTo.stream().map(Permission::getPermissionName).collect(joining(", "))
        );
    }

    private void invalidateCachesIfNecessary() {
        try {
            // Every cache known to the manager is invalidated, not just one named cache.
            cacheManager.ifPresent(manager -> manager.getCacheNames().forEach(cache -> manager.getCache(cache).invalidate()));
        } catch (Exception e) {
            // A failure is logged and swallowed, so the operation still runs, possibly against
            // stale cached data.
            logger.warn("Unable to clear security cache before operation", e);
        }
    }
}
