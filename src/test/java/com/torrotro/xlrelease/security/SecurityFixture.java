/*
 * Builds, per instance, a fresh in-memory H2 database with the release and security schemas, and
 * wires the SQL team, role, release and task repositories into a real PermissionChecker over it.
 * Tests store data through the public fields (teams, roles, documents), and the checker then reads
 * the same database through the same repositories. The static login and logout helpers put a user
 * into Spring Security's context and clear it again, so the checker sees that user as the caller.
 * Every login should be paired with a logout.
 */
package com.torrotro.xlrelease.security;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.SqlRoleService;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.sql.ReleaseDocuments;
import com.torrotro.xlrelease.repository.sql.Sequences;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;
import com.torrotro.xlrelease.repository.sql.SqlTaskRepository;
import com.torrotro.xlrelease.repository.sql.SqlTeamRepository;

import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import javax.crypto.KeyGenerator;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The real permission checker on a new in-memory H2 database, with helpers to store folders'
 * teams, releases with tasks and roles, and to log a user in.
 */
final class SecurityFixture {
    final JdbcTemplate jdbcTemplate;
    final SqlTeamRepository teams;
    final SecuredCis securedCis;
    final SqlRoleService roles;
    final ReleaseDocuments documents;
    final SqlReleaseRepository releases;
    final PermissionChecker checker;

    SecurityFixture() {
        // A random UUID gives every fixture its own database. DB_CLOSE_DELAY=-1 keeps the
        // in-memory database alive after each connection closes, which DriverManagerDataSource
        // does after every use, so the schema survives between queries.
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        // The scripts run in the given order. This list adds the security script that the service
        // tests' databases leave out.
        new XLReleaseDbInitializer(dataSource, "db/xlr-migrations.sql", "db/xlr-releases.sql", "db/xlr-configuration.sql", "db/xlr-security.sql").run();
        try {
            // Each fixture hands PasswordEncrypter a newly generated AES key before any repository
            // is built. The checked exception becomes an unchecked one, so the constructor needs
            // no throws clause.
            PasswordEncrypter.init(KeyGenerator.getInstance("AES").generateKey());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        jdbcTemplate = new JdbcTemplate(dataSource);
        // One Sequences instance feeds both the team repository and the release documents.
        Sequences sequences = new Sequences(jdbcTemplate);
        teams = new SqlTeamRepository(jdbcTemplate, sequences);
        securedCis = new SecuredCis(jdbcTemplate);
        roles = new SqlRoleService(jdbcTemplate);
        documents = new ReleaseDocuments(jdbcTemplate, sequences, null);
        releases = new SqlReleaseRepository(jdbcTemplate, documents);
        // The checker reads the same role service, team repository, secured-CI table and release
        // and task repositories that the tests write through, so anything stored via the fields is
        // visible to its checks.
        checker = new PermissionChecker(new PermissionEnforcer(roles, jdbcTemplate), roles, teams, securedCis, releases, new SqlTaskRepository(jdbcTemplate, documents));
    }

    /**
     * The three-argument token constructor marks the authentication as authenticated, and the
     * empty authority list grants nothing through the token itself. Under Spring Security's
     * default thread-bound strategy the login holds for the calling thread until logout.
     */
    static void login(String username) {
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(username, "secret", List.of()));
    }

    /**
     * Clearing the context keeps one test's login from leaking into the next test run on the same
     * thread.
     */
    static void logout() {
        SecurityContextHolder.clearContext();
    }

    /**
     * Only builds the team in memory; the caller saves it, for example with saveTeamsToPlatform.
     * The id is containerId plus "/Team" and a dashless UUID, so several teams in one folder get
     * distinct ids. Permissions are kept by name in the order given; passing none gives an empty
     * list.
     */
    static Team team(String containerId, String name, List<String> members, List<String> roleNames, Permission... permissions) {
        Team team = Type.valueOf(Team.class).getDescriptor().newInstance(containerId + "/Team" + UUID.randomUUID().toString().replace("-", ""));
        team.setTeamName(name);
        team.setMembers(members);
        team.setRoles(roleNames);
        team.setPermissions(Stream.of(permissions).map(Permission::getPermissionName).toList());
        return team;
    }

    void role(String name, String... principals) {
        // Unlike team, this saves the role at once through the fixture's role service, under a
        // random id built like the team ids. The principals are copied into an unmodifiable list.
        Role role = new Role("Role" + UUID.randomUUID().toString().replace("-", ""), name);
        role.setPrincipals(List.of(principals));
        roles.createOrUpdateRole(role);
    }

    /** A release (or template) with one phase and, for each owner given, a task with that owner (Task1, Task2...). */
    Release release(String id, boolean template, String... taskOwners) {
        Release release = Type.valueOf(Release.class).getDescriptor().newInstance(id);
        release.setTitle("Release");
        if (template) {
            // Only templates get a status here. A plain release keeps whatever status the
            // descriptor's new instance starts with.
            release.setStatus(ReleaseStatus.TEMPLATE);
        }
        Phase phase = Type.valueOf(Phase.class).getDescriptor().newInstance(id + "/Phase1");
        phase.setTitle("Phase");
        release.addPhase(phase, 0);
        for (int i = 0; i < taskOwners.length; i++) {
            // Task numbers start at 1 while the loop index starts at 0. For example, owners
            // ("alice", "bob") give Phase1/Task1 owned by alice and Phase1/Task2 owned by bob, in
            // that order.
            Task task = Type.valueOf(Task.class).getDescriptor().newInstance(phase.getId() + "/Task" + (i + 1));
            task.setTitle("Task");
            task.setOwner(taskOwners[i]);
            phase.addTask(task, i);
        }
        // The release is written to the database here. The returned object is the one just
        // inserted, handy for reading back its phase and task ids.
        documents.insert(release);
        return release;
    }
}
