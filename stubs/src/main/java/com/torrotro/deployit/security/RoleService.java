/*
 * Stand-in for the maker's role service, which cannot be had here: the global roles and their
 * principals.
 */
package com.torrotro.deployit.security;

import java.util.List;

import org.springframework.security.core.Authentication;

public interface RoleService {

    /** All roles, by name ignoring case. */
    List<Role> getRoles();

    /**
     * The roles whose principals hold the user's name or the name of one of its granted
     * authorities (its groups), ignoring case; none when not authenticated.
     */
    List<Role> getRolesFor(Authentication authentication);

    /**
     * The role of that name, ignoring case.
     *
     * @throws com.torrotro.deployit.exception.NotFoundException when there is none
     */
    Role getRoleForRoleName(String roleName);

    /**
     * @throws com.torrotro.deployit.exception.NotFoundException when there is no role with that id
     */
    Role getRoleForRoleId(String roleId);

    /**
     * Stores the role with its principals, replacing the name and principals of the role with the
     * same id. The name is trimmed, and another role may not have the same name, ignoring case.
     */
    void createOrUpdateRole(Role role);

    /** Deletes the role, its principals and its permissions; an unknown id changes nothing. */
    void deleteById(String roleId);
}
