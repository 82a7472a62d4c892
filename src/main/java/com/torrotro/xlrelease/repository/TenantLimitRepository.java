package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.configuration.TenantLimit;

/**
 * The resource limits of the tenants.
 */
public interface TenantLimitRepository {

    /** The limits stored for the tenant, else the defaults: not enabled, every limit unlimited. Never null. */
    TenantLimit getEffectiveLimit(String tenantId);
}
