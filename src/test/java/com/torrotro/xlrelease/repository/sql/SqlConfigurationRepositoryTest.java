/*
 * Checks SqlConfigurationRepository against a fresh H2 database: configurations are created, read,
 * updated and deleted, and found by type, title and folder. It also checks the list of stored
 * documents that refer to a configuration, and the default tenant limits of
 * SqlTenantLimitRepository. Each test instance gets its own database from
 * ConfigurationDatabase.create, so no rows are shared between tests. The helpers build
 * SampleConnection instances through the type descriptor; store also saves them.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plumbing.serialization.ResolutionContext;
import com.torrotro.xlrelease.configuration.TenantLimit;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.runner.RemoteJobRunner;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SqlConfigurationRepositoryTest {
    /**
     * The type used as the filter in most queries below; the runner created in one test has a
     * different type.
     */
    private static final Type CONNECTION = Type.valueOf(SampleConnection.class);

    private final JdbcTemplate jdbcTemplate = ConfigurationDatabase.create();
    /**
     * The sequences use the same template, so both work on the same database.
     */
    private final SqlConfigurationRepository repository = new SqlConfigurationRepository(jdbcTemplate, new Sequences(jdbcTemplate));

    @Test
    void aConfigurationIsStoredReadUpdatedAndDeleted() {
        // The proxy is stored first, so the connection's reference points to a stored row.
        SampleConnection proxy = store("Configuration/Custom/Configuration1", "Proxy", null);
        SampleConnection connection = connection("Configuration/Custom/Configuration2", "Server", null);
        connection.password = "s3cret";
        connection.proxy = proxy;
        repository.create(connection);

        SampleConnection read = repository.read("Configuration/Custom/Configuration2");
        assertEquals("Server", read.getTitle());
        assertEquals("s3cret", read.password);
        assertEquals("Proxy", read.proxy.getTitle());
        // Read returns the password in plain text, but the raw CONTENT column must not contain it.
        assertFalse(jdbcTemplate.queryForObject("SELECT CONTENT FROM XLR_CONFIGURATIONS WHERE CI_ID = 'Configuration/Custom/Configuration2'", String.class).contains("s3cret"));

        read.setTitle("Renamed");
        // Update returns the very object it was given.
        assertSame(read, repository.update(read));
        assertEquals("Renamed", repository.<SampleConnection>read("Configuration/Custom/Configuration2").getTitle());
        assertEquals(1, repository.findAllByTypeAndTitle(CONNECTION, "Renamed", null, false).size());

        repository.delete("Configuration/Custom/Configuration2");
        assertFalse(repository.exists("Configuration/Custom/Configuration2"));
        assertTrue(repository.exists("Configuration/Custom/Configuration1"));
        assertThrows(NotFoundException.class, () -> repository.read("Configuration/Custom/Configuration2"));
        // Once deleted, the configuration can no longer be updated: update throws
        // NotFoundException instead of creating it again. The proxy it referred to stays stored.
        assertThrows(NotFoundException.class, () -> repository.update(read));
    }

    @Test
    void configurationsAreFoundByTypeTitleAndFolder() {
        store("Configuration/Custom/Global", "Jira", null);
        store("Configuration/Custom/Top", "Jira", "Applications/Folder1");
        store("Configuration/Custom/Sub", "Other", "Applications/Folder1/Folder2");
        // The runner is a configuration of another type, so it appears in the query by the
        // Configuration type but not in the three found by CONNECTION.
        RemoteJobRunner runner = Type.valueOf(RemoteJobRunner.class).getDescriptor().newInstance("Configuration/Custom/Runner");
        runner.setTitle("Runner");
        repository.create(runner);

        // Results come back in the order the configurations were created.
        assertEquals(List.of("Configuration/Custom/Global", "Configuration/Custom/Top", "Configuration/Custom/Sub", "Configuration/Custom/Runner"),
                ids(repository.findAllByTypeAndTitle(Type.valueOf(Configuration.class), null, null, false)));
        assertEquals(3, repository.findAllByType(CONNECTION).size());
        assertEquals(List.of("Configuration/Custom/Global", "Configuration/Custom/Top"), ids(repository.findAllByTypeAndTitle(CONNECTION, "Jira", null, false)));
        // With no folder, false also returns Top, which has a folder, while true keeps only
        // Global, which has none.
        assertEquals(List.of("Configuration/Custom/Global"), ids(repository.findAllByTypeAndTitle(CONNECTION, "Jira", null, true)));
        // Folder1 with false gives the global one plus Folder1's own. With true it gives only
        // Folder1's own. Sub, stored in the child Folder2, is left out in both cases.
        assertEquals(List.of("Configuration/Custom/Global", "Configuration/Custom/Top"), ids(repository.findAllByTypeAndTitle(CONNECTION, null, "Applications/Folder1", false)));
        assertEquals(List.of("Configuration/Custom/Top"), ids(repository.findAllByTypeAndTitle(CONNECTION, null, "Applications/Folder1", true)));
        // The folder tree of Folder2 takes in its ancestors: the global one, Folder1's Top and
        // Folder2's own Sub.
        assertEquals(List.of("Configuration/Custom/Global", "Configuration/Custom/Top", "Configuration/Custom/Sub"),
                ids(repository.findAllByTypeAndFolderTree(CONNECTION, "Applications/Folder1/Folder2")));
        // Missing ids are dropped, and the rest keep the order in which they were asked for.
        assertEquals(List.of("Configuration/Custom/Sub", "Configuration/Custom/Global"),
                ids(repository.findByIds(List.of("Configuration/Custom/Sub", "Configuration/Custom/Missing", "Configuration/Custom/Global"))));

        // The nearest match wins. Folder2 has its own, Sub. Folder3 has none, so the lookup falls
        // back to Top in its parent Folder1. Folder4 falls back to Global, and so does a null
        // context.
        assertEquals("Configuration/Custom/Sub", repository.findFirstByType(CONNECTION, ResolutionContext.apply("Applications/Folder1/Folder2")).get().getId());
        assertEquals("Configuration/Custom/Top", repository.findFirstByType(CONNECTION, ResolutionContext.apply("Applications/Folder1/Folder3")).get().getId());
        assertEquals("Configuration/Custom/Global", repository.findFirstByType(CONNECTION, ResolutionContext.apply("Applications/Folder4")).get().getId());
        assertEquals("Configuration/Custom/Global", repository.findFirstByType(CONNECTION, null).get().getId());
    }

    @Test
    void theReferencesToAConfigurationAreListed() {
        SampleConnection proxy = store("Configuration/Custom/Configuration1", "Proxy", null);
        SampleConnection user = connection("Configuration/Custom/Configuration2", "Server", null);
        user.proxy = proxy;
        repository.create(user);
        // This id has Configuration1's id as a prefix, so the lookup for Configuration1 must not
        // match it by text alone.
        store("Configuration/Custom/Configuration10", "Unrelated", null);
        // a release document that refers to the configuration
        SampleConnection document = connection("Applications/Release1", "Release", null);
        document.proxy = proxy;
        // The release row is written by plain SQL with a serialized document as content, so the
        // lookup must also find references inside releases.
        jdbcTemplate.update("INSERT INTO XLR_RELEASES (RELEASE_ID, CI_UID, FOLDER_ID, TITLE, STATUS, KIND, CONTENT) VALUES (?, ?, ?, ?, ?, ?, ?)",
                "Applications/Release1", 100, "Applications", "Release 1", "PLANNED", "RELEASE", CiJsonStorage.toJson(document));

        // The result is a JSON array of id and title pairs, release first, with slashes escaped as
        // \/. The release title comes from the row's TITLE column, "Release 1", not from the
        // document's title, "Release".
        assertEquals("[{\"id\":\"Applications\\/Release1\",\"title\":\"Release 1\"},{\"id\":\"Configuration\\/Custom\\/Configuration2\",\"title\":\"Server\"}]",
                repository.getAllMappedReferences("Configuration/Custom/Configuration1"));
        // A configuration nobody refers to gives an empty JSON array.
        assertEquals("[]", repository.getAllMappedReferences("Configuration/Custom/Configuration10"));
    }

    @Test
    void aTenantWithoutStoredLimitsHasTheDefaults() {
        SqlTenantLimitRepository limits = new SqlTenantLimitRepository(jdbcTemplate);
        TenantLimit limit = Type.valueOf(TenantLimit.class).getDescriptor().newInstance("tenant1");
        limit.setProperty("enabled", true);
        limit.setProperty("maxFolders", 5);
        jdbcTemplate.update("INSERT INTO XLR_TENANT_LIMITS (TENANT_ID, CONTENT) VALUES (?, ?)", "tenant1", CiJsonStorage.toJson(limit));

        // tenant1's stored values are used, and maxTriggers, which was never set, reads as -1.
        assertTrue(limits.getEffectiveLimit("tenant1").isEnabled());
        assertEquals(5, limits.getEffectiveLimit("tenant1").getMaxFolders());
        assertEquals(-1, limits.getEffectiveLimit("tenant1").getMaxTriggers());
        // A tenant with no stored row, and a null tenant, both get limits switched off with -1
        // values.
        assertFalse(limits.getEffectiveLimit("tenant2").isEnabled());
        assertEquals(-1, limits.getEffectiveLimit("tenant2").getMaxFolders());
        assertFalse(limits.getEffectiveLimit(null).isEnabled());
    }

    /**
     * Builds and stores a connection; connection() only builds one.
     */
    private SampleConnection store(String id, String title, String folderId) {
        SampleConnection connection = connection(id, title, folderId);
        repository.create(connection);
        return connection;
    }

    private static SampleConnection connection(String id, String title, String folderId) {
        // The descriptor creates the instance with the given id already set.
        SampleConnection connection = CONNECTION.getDescriptor().newInstance(id);
        connection.setTitle(title);
        connection.setFolderId(folderId);
        return connection;
    }

    private static List<String> ids(List<? extends Configuration> configurations) {
        return configurations.stream().map(Configuration::getId).toList();
    }
}
