/*
 * Reads triggers stored as JSON in XLR_TRIGGERS, and records in XLR_TRIGGERED_RELEASES which
 * releases a template's triggers started. Lookups by trigger id throw the notFound exception of
 * ReleaseDocuments when no row matches.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.Trigger;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.repository.TriggerRepository;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@IsTransactional
public class SqlTriggerRepository implements TriggerRepository {
    private final JdbcTemplate jdbcTemplate;

    public SqlTriggerRepository(JdbcTemplate xlrRepositoryJdbcTemplate) {
        this.jdbcTemplate = xlrRepositoryJdbcTemplate;
    }

    @Override
    public Trigger find(String triggerId) {
        List<Trigger> triggers = jdbcTemplate.query("SELECT CI_UID, CONTENT FROM XLR_TRIGGERS WHERE TRIGGER_ID = ?", (rs, row) -> {
            Trigger trigger = CiJsonStorage.fromJson(rs.getString(2), null);
            // The CI_UID column is set on the parsed trigger after its JSON is read.
            trigger.setCiUid(rs.getInt(1));
            return trigger;
        }, triggerId);
        if (triggers.isEmpty()) {
            throw ReleaseDocuments.notFound(triggerId);
        }
        return triggers.get(0);
    }

    @Override
    public int getRunningTriggeredReleasesCount(Integer templateCiUid) {
        // Counts the template's triggered releases whose release status is none of completed,
        // aborted and template, passed as enum names. A template with no triggered releases gives
        // 0.
        Integer count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_TRIGGERED_RELEASES t JOIN XLR_RELEASES r ON r.CI_UID = t.RELEASE_UID "
                        + "WHERE t.TEMPLATE_UID = ? AND r.STATUS NOT IN (?, ?, ?)", Integer.class,
                templateCiUid, ReleaseStatus.COMPLETED.name(), ReleaseStatus.ABORTED.name(), ReleaseStatus.TEMPLATE.name());
        // A null result is read as 0.
        return count == null ? 0 : count;
    }

    @Override
    public void insertTriggeredRelease(Integer templateUid, Integer triggerUid, Integer releaseUid) {
        // Adds one row per started release, linking the template, trigger and release uids.
        jdbcTemplate.update("INSERT INTO XLR_TRIGGERED_RELEASES (TEMPLATE_UID, TRIGGER_UID, RELEASE_UID) VALUES (?, ?, ?)",
                templateUid, triggerUid, releaseUid);
    }

    @Override
    public String getTenantIdForTrigger(String triggerId) {
        // Only the TENANT_ID column is read, without parsing the trigger's JSON.
        List<String> tenants = jdbcTemplate.queryForList("SELECT TENANT_ID FROM XLR_TRIGGERS WHERE TRIGGER_ID = ?", String.class, triggerId);
        if (tenants.isEmpty()) {
            throw ReleaseDocuments.notFound(triggerId);
        }
        return tenants.get(0);
    }
}
