/*
 * Stand-in for the maker's security resource, which cannot be had here: the permissions granted to
 * roles on a security alias ("global" for the global permissions, or the id of a secured CI).
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.api.dto.RolePermissions;

import java.util.List;

public interface SecurityResource {

    /**
     * The roles that hold permissions on the alias, with those permissions, by role name ignoring
     * case. A role name pattern (null = all) keeps the roles whose name contains it ignoring case; a
     * page (from 0) and a number of results per page (both null = all) take one page of them.
     */
    List<RolePermissions> readRolePermissions(String securityAlias, String rolePattern, Long page, Long resultsPerPage);

    /**
     * Replaces the permissions on the alias of each role given (null = none); other roles keep
     * theirs.
     *
     * @throws PermissionResource.UnknownPermissionException for a permission name that no permission has
     * @throws com.torrotro.deployit.checks.Checks.IncorrectArgumentException for permissions that do
     *         not apply on the alias
     * @throws com.torrotro.deployit.exception.NotFoundException for a role that does not exist
     */
    void writeRolePermissions(String securityAlias, List<RolePermissions> rolePermissions);
}
