/*
 * Builds a Spring context for the roles tests on a new in-memory H2 database and provides loginAs
 * to set the current user. Each create call opens a database named by a random UUID, so contexts
 * never share rows. Callers own the context and must close it, and must clear the security
 * context, as the tests do after each test.
 */
package com.torrotro.xlrelease.api.v1.impl;

import com.torrotro.deployit.core.rest.api.SqlSecurityResource;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.SqlRoleService;
import com.torrotro.xlrelease.api.internal.RolePermissionsResource;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.sql.ReleaseDocuments;
import com.torrotro.xlrelease.repository.sql.Sequences;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;
import com.torrotro.xlrelease.repository.sql.SqlTaskRepository;
import com.torrotro.xlrelease.repository.sql.SqlTeamRepository;
import com.torrotro.xlrelease.repository.sql.SqlUserProfileRepository;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.ReleaseRoleService;
import com.torrotro.xlrelease.service.CiIdService;

import java.util.UUID;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * A small Spring context of the global roles on a new in-memory H2 database: the repositories the
 * permission checker reads, the role beans, RolesApi and the role permissions resource.
 */
final class RolesContext {
    /**
     * The class has only static members and is not instantiated.
     */
    private RolesContext() {
    }

    static AnnotationConfigApplicationContext create() {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Beans are registered first and created by refresh, so every class must be registered
        // before the refresh call.
        context.register(Database.class, Sequences.class, SecuredCis.class, SqlTeamRepository.class, SqlReleaseRepository.class, SqlTaskRepository.class,
                SqlUserProfileRepository.class, CiIdService.class, XLReleaseEventBus.class, SqlRoleService.class, SqlSecurityResource.class,
                PermissionEnforcer.class, PermissionChecker.class, ReleaseRoleService.class, RolesApiImpl.class, PermissionsApiImpl.class,
                RolePermissionsResource.class);
        context.refresh();
        return context;
    }

    /** The current user from now on, with the groups as its granted authorities. */
    static void loginAs(String username, String... groups) {
        // The authentication stays on this thread until SecurityContextHolder.clearContext. The
        // credentials are null, and each group becomes a SimpleGrantedAuthority.
        SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated(username, null,
                Stream.of(groups).map(SimpleGrantedAuthority::new).toList()));
    }

    @Configuration
    @EnableTransactionManagement
    static class Database {
        @Bean
        DataSource xlrRepositoryDataSource() {
            // DriverManagerDataSource opens a new connection on each use, and DB_CLOSE_DELAY=-1
            // keeps the in-memory database, with its schema, alive after each connection closes.
            DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
            // The schema scripts run before the data source is returned, so every bean that
            // receives it sees the tables.
            new XLReleaseDbInitializer(dataSource, "db/xlr-migrations.sql", "db/xlr-releases.sql", "db/xlr-configuration.sql", "db/xlr-security.sql").run();
            return dataSource;
        }

        @Bean
        JdbcTemplate xlrRepositoryJdbcTemplate(DataSource xlrRepositoryDataSource) {
            return new JdbcTemplate(xlrRepositoryDataSource);
        }

        @Bean
        DataSourceTransactionManager xlrRepositoryTransactionManager(DataSource xlrRepositoryDataSource) {
            return new DataSourceTransactionManager(xlrRepositoryDataSource);
        }

        @Bean
        ReleaseDocuments releaseDocuments(JdbcTemplate xlrRepositoryJdbcTemplate, Sequences sequences) {
            return new ReleaseDocuments(xlrRepositoryJdbcTemplate, sequences, null);
        }
    }
}
