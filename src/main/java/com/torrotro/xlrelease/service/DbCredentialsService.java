package com.torrotro.xlrelease.service;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Hands the running server new credentials of its repository database: they are tried with a
 * connection of their own, then the connection pool takes them and replaces its connections as
 * they are returned. The server runs as a single node, so no other node has to be told. The
 * configuration file is not changed; it needs the new credentials before the next start.
 */
@Service
public class DbCredentialsService {
    private static final Logger logger = LoggerFactory.getLogger(DbCredentialsService.class);
    static final String REPOSITORY = "repository";

    private final HikariDataSource repositoryDataSource;

    public DbCredentialsService(@Qualifier("xlrRepositoryDataSource") HikariDataSource xlrRepositoryDataSource) {
        this.repositoryDataSource = xlrRepositoryDataSource;
    }

    /** The database is "repository" (the default when empty); no other database is known. */
    public DbCredentialsChangeResult validateAndPublishCredentialsChangeRequest(String username, String password, String database) {
        if (database != null && !database.isEmpty() && !REPOSITORY.equalsIgnoreCase(database)) {
            return new DbCredentialsChangeResult(false, "Unknown database: " + database);
        }
        if (username == null || username.isBlank()) {
            return new DbCredentialsChangeResult(false, "A database user name is required");
        }
        String pass = password == null ? "" : password;
        Properties credentials = new Properties();
        credentials.setProperty("user", username);
        credentials.setProperty("password", pass);
        try (Connection connection = DriverManager.getConnection(repositoryDataSource.getJdbcUrl(), credentials)) {
            if (!connection.isValid(5)) {
                return new DbCredentialsChangeResult(false, "The database does not answer with these credentials");
            }
        } catch (SQLException e) {
            logger.warn("New credentials of the {} database refused: {}", REPOSITORY, e.getMessage());
            return new DbCredentialsChangeResult(false, "The credentials could not be validated: " + e.getMessage());
        }
        repositoryDataSource.getHikariConfigMXBean().setUsername(username);
        repositoryDataSource.getHikariConfigMXBean().setPassword(pass);
        repositoryDataSource.getHikariPoolMXBean().softEvictConnections();
        logger.info("The {} database connections now use the credentials of user {}", REPOSITORY, username);
        return new DbCredentialsChangeResult(true, "Database credentials updated");
    }
}
