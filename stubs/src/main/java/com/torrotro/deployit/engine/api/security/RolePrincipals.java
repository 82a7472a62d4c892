/*
 * Stand-in for the maker's role principals DTO, which cannot be had here: a role and the names of
 * the principals (users and groups) that hold it.
 */
package com.torrotro.deployit.engine.api.security;

import java.util.List;

public class RolePrincipals {
    private final Role role;
    private final List<String> principals;

    public RolePrincipals(Role role, List<String> principals) {
        this.role = role;
        this.principals = principals;
    }

    public Role getRole() {
        return role;
    }

    public List<String> getPrincipals() {
        return principals;
    }
}
