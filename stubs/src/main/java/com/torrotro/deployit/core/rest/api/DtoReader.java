/*
 * Stand-in for the maker's DTO reader, which cannot be had here: turns role DTOs into security
 * roles.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.security.RolePrincipals;
import com.torrotro.deployit.security.Role;

import java.util.ArrayList;
import java.util.List;

public class DtoReader {

    /** One role per element, in order, with the element's principals. */
    public List<Role> readRoleAssignments(List<RolePrincipals> rolePrincipals) {
        return rolePrincipals.stream().map(assignment -> {
            if (assignment.getRole() == null) {
                throw new IllegalArgumentException("Role is missing");
            }
            Role role = new Role(assignment.getRole().getId(), assignment.getRole().getName());
            role.setPrincipals(assignment.getPrincipals() == null ? new ArrayList<>() : new ArrayList<>(assignment.getPrincipals()));
            return role;
        }).toList();
    }
}
