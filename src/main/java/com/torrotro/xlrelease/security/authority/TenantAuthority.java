package com.torrotro.xlrelease.security.authority;

import org.springframework.security.core.GrantedAuthority;

/**
 * The tenant of an authenticated user, carried among its authorities. Its authority name is
 * "tenant:" followed by the tenant id, so it never equals a user or group name by chance.
 */
public record TenantAuthority(String tenantId) implements GrantedAuthority {
    private static final String PREFIX = "tenant:";

    @Override
    public String getAuthority() {
        return PREFIX + tenantId;
    }
}
