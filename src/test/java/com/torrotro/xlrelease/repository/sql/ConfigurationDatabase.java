/*
 * Builds a new in-memory H2 database on each call, runs the release server's schema scripts on it,
 * and hands PasswordEncrypter a freshly generated AES key. It then returns a JdbcTemplate over
 * that database. The database name is a random UUID, so each caller gets its own empty database.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;

import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.KeyGenerator;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * A new in-memory H2 database with the release server's schema, for the repository tests.
 */
final class ConfigurationDatabase {
    private ConfigurationDatabase() {
    }

    static JdbcTemplate create() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive when connections close;
        // DriverManagerDataSource opens a new connection for each request, and without this
        // setting the schema would be lost between them.
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        new XLReleaseDbInitializer(dataSource, "db/xlr-migrations.sql", "db/xlr-releases.sql", "db/xlr-configuration.sql", "db/xlr-reporting.sql").run();
        try {
            // Every Java platform must provide an AES key generator, so the checked exception is
            // not expected and is wrapped as unchecked.
            PasswordEncrypter.init(KeyGenerator.getInstance("AES").generateKey());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return new JdbcTemplate(dataSource);
    }
}
