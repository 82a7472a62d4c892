package com.torrotro.xlrelease.db;

import com.torrotro.xlrelease.config.XlrConfig;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The repository database: the connection pool configured by xl.database (an H2 file database
 * under repository/ by default), its transaction manager, and the three parts of its schema.
 */
@Configuration
@EnableTransactionManagement
public class XlrDatabaseConfiguration {

    @Bean(destroyMethod = "close")
    public HikariDataSource xlrRepositoryDataSource(XlrConfig xlrConfig) {
        XlrConfig.Database database = xlrConfig.database();
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setPoolName("xlr-repository");
        dataSource.setJdbcUrl(database.dbUrl());
        dataSource.setUsername(database.dbUsername());
        dataSource.setPassword(database.dbPassword());
        if (!database.dbDriverClassname().isEmpty()) {
            dataSource.setDriverClassName(database.dbDriverClassname());
        }
        dataSource.setMaximumPoolSize(database.maxPoolSize());
        return dataSource;
    }

    @Bean
    public TransactionAwareDataSourceProxy xlrRepositoryDataSourceProxy(DataSource xlrRepositoryDataSource) {
        return new TransactionAwareDataSourceProxy(xlrRepositoryDataSource);
    }

    @Bean
    public DataSourceTransactionManager xlrRepositoryTransactionManager(DataSource xlrRepositoryDataSource) {
        return new DataSourceTransactionManager(xlrRepositoryDataSource);
    }

    @Bean
    public JdbcTemplate xlrRepositoryJdbcTemplate(DataSource xlrRepositoryDataSourceProxy) {
        return new JdbcTemplate(xlrRepositoryDataSourceProxy);
    }

    @Bean
    public XLReleaseDbInitializer xlrMigrationsDbInitializer(DataSource xlrRepositoryDataSource) {
        return new XLReleaseDbInitializer(xlrRepositoryDataSource, "db/xlr-migrations.sql");
    }

    @Bean
    public XLReleaseDbInitializer xlrRepositoryDbInitializer(DataSource xlrRepositoryDataSource) {
        return new XLReleaseDbInitializer(xlrRepositoryDataSource, "db/xlr-releases.sql", "db/xlr-configuration.sql", "db/xlr-security.sql");
    }

    @Bean
    public XLReleaseDbInitializer reportingDbInitializer(DataSource xlrRepositoryDataSource) {
        return new XLReleaseDbInitializer(xlrRepositoryDataSource, "db/xlr-reporting.sql");
    }
}
