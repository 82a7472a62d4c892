package com.torrotro.xlrelease.upgrade.liquibase;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Runs before the schema is created or changed: checks that the repository database answers and is
 * one the schema resources are written for (H2, PostgreSQL, MariaDB or MySQL), so an unreachable or
 * unsupported database stops the start before any table is touched, and logs which one is used.
 */
@Component
public class BeforeLiquibaseUpgrade {
    private static final Logger logger = LoggerFactory.getLogger(BeforeLiquibaseUpgrade.class);
    private static final List<String> SUPPORTED_DATABASES = List.of("h2", "postgresql", "mariadb", "mysql");

    private final DataSource dataSource;

    public BeforeLiquibaseUpgrade(@Qualifier("xlrRepositoryDataSource") DataSource xlrRepositoryDataSource) {
        this.dataSource = xlrRepositoryDataSource;
    }

    public void init() {
        try (Connection connection = dataSource.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            String product = metaData.getDatabaseProductName();
            if (SUPPORTED_DATABASES.stream().noneMatch(product.toLowerCase()::contains)) {
                throw new IllegalStateException("The repository database " + product + " is not supported: use H2, PostgreSQL or MariaDB (xl.database.db-url).");
            }
            logger.info("Repository database: {} {} at {}", product, metaData.getDatabaseProductVersion(), metaData.getURL());
        } catch (SQLException e) {
            throw new IllegalStateException("Could not connect to the repository database: " + e.getMessage(), e);
        }
    }
}
