/*
 * Runs SqlSCMTraceabilityService on a fresh in-memory H2 database migrated with the release
 * schema, and follows one record through insert, replace and delete with persistOrDelete.
 */
package com.torrotro.xlplatform.coc.service;

import com.torrotro.xlplatform.coc.dto.SCMTraceabilityData;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.repository.sql.Sequences;

import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import scala.Option;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SqlSCMTraceabilityServiceTest {

    @Test
    void dataIsStoredReplacedAndDeleted() {
        // A random database name keeps runs apart, and DB_CLOSE_DELAY=-1 keeps the in-memory
        // database alive between connections.
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        new XLReleaseDbInitializer(dataSource, "db/xlr-migrations.sql", "db/xlr-configuration.sql").run();
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        SqlSCMTraceabilityService service = new SqlSCMTraceabilityService(jdbcTemplate, new Sequences(jdbcTemplate));

        SCMTraceabilityData data = new SCMTraceabilityData("git", "a1b2c3", "ann", new Date(0), "First", "https://example.com/repo.git", "template.yaml");
        // With no id and some data, the call inserts the data and returns the new id.
        int id = service.persistOrDelete(new PersistenceParams(Option.empty(), Option.apply(data))).get();
        data.setCommit("d4e5f6");
        // With that id and changed data, the same id comes back, and the stored content holds the
        // new commit.
        assertEquals(Option.apply(id), service.persistOrDelete(new PersistenceParams(Option.apply(id), Option.apply(data))));
        String content = jdbcTemplate.queryForObject("SELECT CONTENT FROM XLR_CONFIGURATIONS WHERE CI_UID = ?", String.class, id);
        assertTrue(content.contains("d4e5f6") && content.contains("template.yaml"));

        // With an id and no data, the record is removed and the result is empty, leaving the
        // configurations table with no rows.
        assertTrue(service.persistOrDelete(new PersistenceParams(Option.apply(id), Option.empty())).isEmpty());
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_CONFIGURATIONS", Integer.class));
    }
}
