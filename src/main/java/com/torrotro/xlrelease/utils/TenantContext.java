package com.torrotro.xlrelease.utils;

import com.torrotro.xlrelease.security.authority.TenantAuthority;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The tenant of the current request: the one the authentication carries as a
 * {@link TenantAuthority} (given at login), else the system tenant.
 */
public final class TenantContext {
    private static final String SYSTEM_TENANT_ID = "default";

    private TenantContext() {
    }

    /** The tenant of the users that no other tenant holds, the admin among them. */
    public static String SYSTEM_TENANT_ID() {
        return SYSTEM_TENANT_ID;
    }

    public static String getTenant() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            return SYSTEM_TENANT_ID;
        }
        return authentication.getAuthorities().stream()
                .filter(TenantAuthority.class::isInstance)
                .map(authority -> ((TenantAuthority) authority).tenantId())
                .findFirst()
                .orElse(SYSTEM_TENANT_ID);
    }

    public static boolean isSystemTenant() {
        return SYSTEM_TENANT_ID.equals(getTenant());
    }
}
