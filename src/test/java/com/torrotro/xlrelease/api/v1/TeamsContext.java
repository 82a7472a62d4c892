/*
 * Shared fixture for the team tests. create starts an annotation context from the Database
 * configuration and the team-related component classes, and each call gives a context on a newly
 * named H2 database. login puts an authenticated token for a user name into Spring Security's
 * thread context. publicTeam builds the v1 team views the tests send. Callers close the context
 * and clear the security context after each test.
 */
package com.torrotro.xlrelease.api.v1;

import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.SqlRoleService;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.internal.TeamResource;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.limits.LimitEnforcer;
import com.torrotro.xlrelease.limits.TenantTeamLimitEnforcer;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.sql.ReleaseDocuments;
import com.torrotro.xlrelease.repository.sql.Sequences;
import com.torrotro.xlrelease.repository.sql.SqlConfigurationRepository;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;
import com.torrotro.xlrelease.repository.sql.SqlSecurityRepository;
import com.torrotro.xlrelease.repository.sql.SqlTaskRepository;
import com.torrotro.xlrelease.repository.sql.SqlTeamRepository;
import com.torrotro.xlrelease.repository.sql.SqlTenantLimitRepository;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.ArchivingService;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.TeamService;
import com.torrotro.xlrelease.views.converters.TeamMemberViewConverter;
import com.torrotro.xlrelease.views.converters.TeamViewConverter;

import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * A small Spring context of the team beans on a new in-memory H2 database: the repositories, the
 * archive, the permission checker, TeamService, the release actor service, TeamFacade and
 * TeamResource.
 */
final class TeamsContext {
    /**
     * Holds static helpers only and is never instantiated.
     */
    private TeamsContext() {
    }

    /**
     * Component classes are registered directly and wired through their constructors; the data
     * source, JdbcTemplate, transaction manager and ReleaseDocuments come from the Database bean
     * methods instead.
     */
    static AnnotationConfigApplicationContext create() {
        return new AnnotationConfigApplicationContext(Database.class, Sequences.class, SecuredCis.class, SqlTeamRepository.class, SqlSecurityRepository.class,
                SqlConfigurationRepository.class, SqlReleaseRepository.class, SqlTaskRepository.class, SqlTenantLimitRepository.class, CiIdService.class, XLReleaseEventBus.class,
                SqlRoleService.class, PermissionEnforcer.class, PermissionChecker.class, ArchivingService.class, LimitEnforcer.class,
                TenantTeamLimitEnforcer.class, TeamService.class, ReleaseActorService.class, TeamViewConverter.class, TeamMemberViewConverter.class,
                TeamFacade.class, TeamResource.class);
    }

    /**
     * The token has a null credential and no authorities; authenticated marks it as already logged
     * in, so only the user name identifies the caller.
     */
    static void login(String username) {
        SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated(username, null, List.of()));
    }

    /**
     * With no permissions given the team gets an empty permission list; the members list is stored
     * as passed.
     */
    static com.torrotro.xlrelease.api.v1.views.TeamView publicTeam(String name, List<String> members, String... permissions) {
        com.torrotro.xlrelease.api.v1.views.TeamView team = new com.torrotro.xlrelease.api.v1.views.TeamView();
        team.setTeamName(name);
        team.setMembers(members);
        team.setPermissions(List.of(permissions));
        return team;
    }

    /** Class proxies, as Spring Boot's AOP configuration gives the server: TeamService is injected by its class. */
    @Configuration
    @EnableTransactionManagement(proxyTargetClass = true)
    static class Database {
        @Bean
        DataSource xlrRepositoryDataSource() {
            // A random UUID gives each context its own database, and DB_CLOSE_DELAY=-1 keeps the
            // in-memory H2 database alive after its last connection closes;
            // DriverManagerDataSource opens a new connection for each use, so without it the
            // schema would disappear between calls.
            DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
            // Runs the listed SQL scripts against the new database before the data source is
            // handed to any bean.
            new XLReleaseDbInitializer(dataSource, "db/xlr-migrations.sql", "db/xlr-releases.sql", "db/xlr-configuration.sql", "db/xlr-security.sql").run();
            return dataSource;
        }

        @Bean
        JdbcTemplate xlrRepositoryJdbcTemplate(DataSource xlrRepositoryDataSource) {
            return new JdbcTemplate(xlrRepositoryDataSource);
        }

        /**
         * With transaction management enabled, transactional methods run through this manager on
         * the same data source as the JdbcTemplate, so their JDBC work shares one connection per
         * transaction.
         */
        @Bean
        DataSourceTransactionManager xlrRepositoryTransactionManager(DataSource xlrRepositoryDataSource) {
            return new DataSourceTransactionManager(xlrRepositoryDataSource);
        }

        /**
         * Builds ReleaseDocuments from the JdbcTemplate, Sequences and configuration repository
         * beans of this context.
         */
        @Bean
        ReleaseDocuments releaseDocuments(JdbcTemplate xlrRepositoryJdbcTemplate, Sequences sequences, SqlConfigurationRepository configurations) {
            return new ReleaseDocuments(xlrRepositoryJdbcTemplate, sequences, configurations);
        }
    }
}
