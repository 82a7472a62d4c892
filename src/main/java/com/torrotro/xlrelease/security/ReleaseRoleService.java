/*
 * Manages the global roles and their global permissions, which are held in two places: the role
 * service stores each role with its principals, and the security resource stores the permission
 * names under the global security alias. Create and update both go through store, which writes the
 * role first and then its permission list. Listing and lookup build views in memory: roles are
 * filtered, then paged, then each principal is paired with a user full name. Full names are looked
 * up through a cache local to one call, so a principal shared by many roles on a page is fetched
 * once.
 */
package com.torrotro.xlrelease.security;

import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.core.rest.api.SecurityResource;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.xlrelease.api.v1.filters.RolePrincipalsFilters;
import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.UserProfile;
import com.torrotro.xlrelease.repository.UserProfileRepository;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.views.RolePrincipalsView;
import com.torrotro.xlrelease.views.UserView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

import scala.Option;

/**
 * The global roles with their principals and global permissions. Role names are compared ignoring
 * case and surrounding blanks. A batch of creates or updates is written in one transaction.
 */
@Service
@IsTransactional
public class ReleaseRoleService {
    private final RoleService roleService;
    private final SecurityResource securityResource;
    private final CiIdService ciIdService;
    private final UserProfileRepository userProfileRepository;

    public ReleaseRoleService(RoleService roleService, SecurityResource securityResource, CiIdService ciIdService, UserProfileRepository userProfileRepository) {
        this.roleService = roleService;
        this.securityResource = securityResource;
        this.ciIdService = ciIdService;
        this.userProfileRepository = userProfileRepository;
    }

    public List<Role> getGlobalRoles() {
        return roleService.getRoles();
    }

    public boolean globalRoleExists(String roleName) {
        // A null name gives false. Only the argument is trimmed, not the stored names, so " Ops "
        // finds a stored "ops".
        return roleName != null && getGlobalRoles().stream().anyMatch(role -> role.getName().equalsIgnoreCase(roleName.trim()));
    }

    /** The roles, by name, that the filters keep; the page is taken from them. */
    public Page<RolePrincipalsView> getGlobalRolePrincipalViews(RolePrincipalsFilters filters, Pageable pageable) {
        // Filtering runs over every role in the order the role service returns them, before any
        // paging, so the page total is the filtered count.
        List<Role> roles = getGlobalRoles().stream().filter(role -> matches(role, filters)).toList();
        // An unpaged request returns every match. For example, offset 20 and size 10 over 25
        // matches keep the matches at indexes 20 to 24, five roles.
        List<Role> page = pageable.isPaged() ? roles.stream().skip(pageable.getOffset()).limit(pageable.getPageSize()).toList() : roles;
        // The cache is shared by all roles of this one page and dropped afterwards.
        Map<String, String> fullNames = new HashMap<>();
        // The total passed is the full filtered size, not the size of the page.
        return new PageImpl<>(page.stream().map(role -> toView(role, fullNames)).toList(), pageable, roles.size());
    }

    /** @throws com.torrotro.deployit.exception.NotFoundException when there is no such role */
    public RolePrincipalsView getGlobalRolePrincipalsView(String roleName) {
        // Trimming here follows the name rule above. A null name fails with a NullPointerException
        // before any lookup.
        return toView(roleService.getRoleForRoleName(roleName.trim()), new HashMap<>());
    }

    /** The global permissions of the roles that have some, by role id. */
    public Map<String, Set<String>> getGlobalRolePermissions(String[] roleIds) {
        // A set, so repeated ids are looked up once.
        Set<String> wanted = new HashSet<>(Arrays.asList(roleIds));
        // Every global role-permission entry is read and filtered here. A requested id with no
        // entry is absent from the map. Two entries with the same role id would make toMap throw
        // IllegalStateException.
        return securityResource.readRolePermissions(PermissionChecker.GLOBAL_SECURITY_ALIAS(), null, null, null).stream()
                .filter(rolePermissions -> wanted.contains(rolePermissions.getRole().getId()))
                .collect(Collectors.toMap(rolePermissions -> rolePermissions.getRole().getId(), rolePermissions -> new HashSet<>(rolePermissions.getPermissions())));
    }

    public Set<String> getRolePermissions(String roleId) {
        // A role without an entry gets a new empty set, not null.
        return getGlobalRolePermissions(new String[]{roleId}).getOrDefault(roleId, new HashSet<>());
    }

    public void createGlobalRoleAndRolePermissions(RoleCreateRequest... requests) {
        for (RoleCreateRequest request : requests) {
            // Each request gets a newly generated id, so the request itself carries none.
            store(ciIdService.getUniqueId("Role", null), request.roleName(), request.principals(), request.permissions());
        }
    }

    public void updateGlobalRoleAndRolePermissions(RoleUpdateRequest... requests) {
        for (RoleUpdateRequest request : requests) {
            // The request's sets are written as given; null principals or permissions become empty
            // lists in store.
            store(request.roleId(), request.roleName(), request.principals(), request.permissions());
        }
    }

    /** The role keeps its id, principals and permissions. */
    public void renameGlobalRole(String oldName, String newName) {
        Role role = roleService.getRoleForRoleName(oldName.trim());
        // The new Role keeps the old id and takes the trimmed new name. Only the role is
        // rewritten; writeRolePermissions is never called here.
        Role renamed = new Role(role.getId(), newName.trim());
        renamed.setPrincipals(role.getPrincipals());
        roleService.createOrUpdateRole(renamed);
    }

    /** @throws com.torrotro.deployit.exception.NotFoundException when there is no such role */
    public void deleteGlobalRole(String roleName) {
        // The name is resolved to its id first, because deletion goes by id.
        roleService.deleteById(roleService.getRoleForRoleName(roleName.trim()).getId());
    }

    /**
     * The role is written before its permissions. The permissions are sent with the other Role
     * type from the engine API, built from the same id and name.
     */
    private void store(String roleId, String roleName, Set<String> principals, Set<String> permissions) {
        Role role = new Role(roleId, roleName);
        // Copied into a new list; null stands for no principals.
        role.setPrincipals(principals == null ? new ArrayList<>() : new ArrayList<>(principals));
        roleService.createOrUpdateRole(role);
        List<String> permissionNames = permissions == null ? new ArrayList<>() : new ArrayList<>(permissions);
        securityResource.writeRolePermissions(PermissionChecker.GLOBAL_SECURITY_ALIAS(),
                List.of(new RolePermissions(new com.torrotro.deployit.engine.api.security.Role(roleId, roleName), permissionNames)));
    }

    /**
     * Null filters keep every role. Otherwise the name must contain the role text, and, when a
     * principal text is given, at least one principal must contain it, so a role with no
     * principals then fails.
     */
    private static boolean matches(Role role, RolePrincipalsFilters filters) {
        if (filters == null) {
            return true;
        }
        return contains(role.getName(), filters.getRole())
                && (filters.getPrincipal() == null || role.getPrincipals().stream().anyMatch(principal -> contains(principal, filters.getPrincipal())));
    }

    private static boolean contains(String value, String text) {
        // Null text matches anything. Otherwise this is a case-insensitive substring test, so
        // "dev" matches "DevOps".
        return text == null || value.toLowerCase().contains(text.toLowerCase());
    }

    /** The principals that are users get their full names, looked up once per call in fullNames. */
    private RolePrincipalsView toView(Role role, Map<String, String> fullNames) {
        // Principals keep their order. Groups and unknown users get a null full name.
        List<UserView> principals = role.getPrincipals().stream().map(name -> new UserView(name, fullNameOf(name, fullNames))).toList();
        return new RolePrincipalsView(new com.torrotro.deployit.engine.api.security.Role(role.getId(), role.getName()), principals);
    }

    private String fullNameOf(String principal, Map<String, String> fullNames) {
        // Keyed in lower case, so "Alice" and "alice" share one lookup.
        String canonicalId = principal.toLowerCase();
        if (!fullNames.containsKey(canonicalId)) {
            Option<UserProfile> profile = userProfileRepository.findById(canonicalId);
            // Null is cached for a missing profile. The containsKey check above then stops that
            // principal from being looked up again.
            fullNames.put(canonicalId, profile.isDefined() ? profile.get().getFullName() : null);
        }
        return fullNames.get(canonicalId);
    }

    public record RoleCreateRequest(String roleName, Set<String> principals, Set<String> permissions) {
    }

    public record RoleUpdateRequest(String roleId, String roleName, Set<String> principals, Set<String> permissions) {
    }
}
