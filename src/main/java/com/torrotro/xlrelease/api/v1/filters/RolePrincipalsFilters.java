package com.torrotro.xlrelease.api.v1.filters;

import jakarta.ws.rs.QueryParam;

/**
 * Filters of a search for global roles (query parameters "role" and "principal"): the role name, or
 * the name of one of its principals, contains the text ignoring case; null = no filter.
 */
public class RolePrincipalsFilters {
    @QueryParam("role")
    private String role;
    @QueryParam("principal")
    private String principal;

    public RolePrincipalsFilters() {
    }

    public RolePrincipalsFilters(String role, String principal) {
        this.role = role;
        this.principal = principal;
    }

    public String getRole() {
        return role;
    }

    public String getPrincipal() {
        return principal;
    }
}
