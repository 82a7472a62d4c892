/*
 * Looks up the stored TenantLimit of a tenant and falls back to a new default one.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.configuration.TenantLimit;
import com.torrotro.xlrelease.repository.TenantLimitRepository;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * The limits of a tenant are a TenantLimit stored as JSON in XLR_TENANT_LIMITS under the tenant id.
 */
@Repository
public class SqlTenantLimitRepository implements TenantLimitRepository {
    private final JdbcTemplate jdbcTemplate;

    public SqlTenantLimitRepository(JdbcTemplate xlrRepositoryJdbcTemplate) {
        this.jdbcTemplate = xlrRepositoryJdbcTemplate;
    }

    @Override
    public TenantLimit getEffectiveLimit(String tenantId) {
        // A null tenant id skips the query and so gets the default.
        List<TenantLimit> stored = tenantId == null ? List.of()
                : jdbcTemplate.query("SELECT CONTENT FROM XLR_TENANT_LIMITS WHERE TENANT_ID = ?", (rs, row) -> CiJsonStorage.<TenantLimit>fromJson(rs.getString(1), null), tenantId);
        // With no row, a new TenantLimit is made from its type descriptor with the tenant id;
        // otherwise the first stored row wins.
        return stored.isEmpty() ? Type.valueOf(TenantLimit.class).getDescriptor().newInstance(tenantId) : stored.get(0);
    }
}
