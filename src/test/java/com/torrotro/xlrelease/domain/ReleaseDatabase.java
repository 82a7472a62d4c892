/*
 * Sets up the storage the repository tests share: a new in-memory H2 database per instance,
 * created by the two SQL scripts, a newly installed AES password key, and a JdbcTemplate with
 * ReleaseDocuments over that data source. storeFixture then writes a ReleaseFixture release
 * through those documents, so each test works only on rows it inserts itself.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.repository.sql.ReleaseDocuments;
import com.torrotro.xlrelease.repository.sql.Sequences;
import com.torrotro.xlrelease.utils.CiHelper;

import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.KeyGenerator;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * A new in-memory H2 database with the release tables, and the release documents on it, for the
 * tests of the release repositories.
 */
final class ReleaseDatabase {
    final JdbcTemplate jdbcTemplate;
    final ReleaseDocuments documents;

    ReleaseDatabase() {
        // A random UUID name gives each instance its own database, and DB_CLOSE_DELAY=-1 keeps it
        // alive between the separate connections that DriverManagerDataSource opens.
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        new XLReleaseDbInitializer(dataSource, "db/xlr-migrations.sql", "db/xlr-releases.sql").run();
        try {
            // The key is replaced on each construction; the checked exception for a missing AES
            // algorithm becomes an IllegalStateException.
            PasswordEncrypter.init(KeyGenerator.getInstance("AES").generateKey());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        jdbcTemplate = new JdbcTemplate(dataSource);
        documents = new ReleaseDocuments(jdbcTemplate, new Sequences(jdbcTemplate), null);
    }

    /** Stores the fixture release under the id. */
    Release storeFixture(String id) {
        Release release = ReleaseFixture.release();
        // The id is rewritten before the insert, so every nested CI is stored under the new
        // release path; this lets two fixtures live side by side.
        CiHelper.rewriteWithNewId(release, id);
        documents.insert(release);
        return release;
    }
}
