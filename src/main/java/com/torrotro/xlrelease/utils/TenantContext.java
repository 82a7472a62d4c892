package com.torrotro.xlrelease.utils;

/**
 * The tenant of the current request: see {@link TenantContext$}.
 */
public final class TenantContext {
    private TenantContext() {
    }

    /** The tenant of the users that no other tenant holds, the admin among them. */
    public static String SYSTEM_TENANT_ID() {
        return TenantContext$.SYSTEM_TENANT_ID;
    }
}
