/*
 * Tests the SQL team and security repositories against the JdbcTemplate from
 * ConfigurationDatabase.create(). Sequences, both repositories and SecuredCis are built on that
 * one template, so rows written through one are read back through the others. The first test
 * saves, creates and deletes whole team sets on a folder and checks which secured ci, and which
 * security uid, its descendants resolve to. The second test changes one team at a time through
 * SqlSecurityRepository and reads the result back.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.security.SecuredCi;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import scala.collection.immutable.Set;
import scala.jdk.javaapi.CollectionConverters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SqlTeamAndSecurityRepositoryTest {
    private static final String FOLDER = "Applications/Folder1";
    private static final String SUB_FOLDER = "Applications/Folder1/Folder2";

    /**
     * JUnit builds a new instance for each test method by default, so each test builds its own
     * repositories from its own create() call.
     */
    private final JdbcTemplate jdbcTemplate = ConfigurationDatabase.create();
    private final Sequences sequences = new Sequences(jdbcTemplate);
    private final SqlTeamRepository teams = new SqlTeamRepository(jdbcTemplate, sequences);
    private final SqlSecurityRepository security = new SqlSecurityRepository(jdbcTemplate, sequences);
    private final SecuredCis securedCis = new SecuredCis(jdbcTemplate);

    @Test
    void aContainerWithTeamsCarriesItsOwnSecurityAndItsChildrenInheritIt() {
        // Before any team is saved, the subfolder resolves to itself as its effective secured ci,
        // and that ci has no teams.
        assertEquals(List.of(), teams.getTeams(securedCis.getEffectiveSecuredCi(SUB_FOLDER)));
        assertEquals(SUB_FOLDER, securedCis.getEffectiveSecuredCi(SUB_FOLDER).getId());

        teams.saveTeamsToPlatform(FOLDER, List.of(team(FOLDER + "/Team2", "Viewers"), team(FOLDER + "/Team1", "Folder Owner")));
        SecuredCi own = securedCis.getSecuredCi(FOLDER);
        // The release has no teams of its own and neither has the subfolder, so it resolves up to
        // FOLDER, the nearest ancestor holding teams.
        SecuredCi inherited = securedCis.getEffectiveSecuredCi(SUB_FOLDER + "/Release1");
        assertEquals(FOLDER, inherited.getId());
        assertEquals(own.getSecurityUid(), inherited.getSecurityUid());
        // The subfolder still has a secured ci of its own, with a different uid, but no teams on
        // it (see the next check but one).
        assertNotEquals(own.getSecurityUid(), securedCis.getSecuredCi(SUB_FOLDER).getSecurityUid());
        // The teams were saved as Team2 "Viewers" then Team1 "Folder Owner" and come back in the
        // other order.
        assertEquals(List.of("Folder Owner", "Viewers"), names(teams.getTeams(inherited)));
        assertEquals(List.of(), teams.getTeams(securedCis.getSecuredCi(SUB_FOLDER)));
        // A null secured ci gives an empty list, not an exception.
        assertEquals(List.of(), teams.getTeams(null));

        teams.create(FOLDER, team(FOLDER + "/Team3", "Devs"));
        // A team name already used in the folder is refused even under a new id.
        assertThrows(Checks.IncorrectArgumentException.class, () -> teams.create(FOLDER, team(FOLDER + "/Team4", "Devs")));
        teams.delete(FOLDER + "/Team2");
        // Devs (Team3) comes before Folder Owner (Team1) although it was added later, so the list
        // is in name order rather than id order.
        assertEquals(List.of("Devs", "Folder Owner"), names(teams.getTeams(own)));
        // Saving replaces the whole set, so Devs goes and only Folder Owner is left, while the
        // folder keeps its security uid.
        teams.saveTeamsToPlatform(FOLDER, List.of(team(FOLDER + "/Team5", "Folder Owner")));
        assertEquals(List.of("Folder Owner"), names(teams.getTeams(own)));
        assertEquals(own.getSecurityUid(), securedCis.getSecuredCi(FOLDER).getSecurityUid());

        teams.deleteTeamsFromPlatform(FOLDER);
        assertEquals(List.of(), teams.getTeams(own));
        // Without teams the folder gives up its own security, and the subfolder resolves to itself
        // again.
        assertEquals(SUB_FOLDER, securedCis.getEffectiveSecuredCi(SUB_FOLDER).getId());
    }

    @Test
    void teamsAreChangedOneByOne() {
        // createTeam makes up the id under the given container, in the form "<container>/Team...".
        String teamId = security.createTeam(SUB_FOLDER, "Devs", set("dev"), set("Alice"), set("release#view"));
        assertTrue(teamId.startsWith(SUB_FOLDER + "/Team"), teamId);
        assertEquals(SUB_FOLDER, securedCis.getEffectiveSecuredCi(SUB_FOLDER).getId());
        assertEquals(teamId, security.findTeamByName(SUB_FOLDER, "Devs").get().getId());
        // Lookups are scoped to a container, so the same id asked for under the parent folder is
        // not found.
        assertTrue(security.findTeamById(FOLDER, teamId).isEmpty());
        assertTrue(security.findTeamByName(SUB_FOLDER, "Ops").isEmpty());

        security.addPrincipalsToTeam(teamId, set("alice", "bob"));
        // The team now holds "Alice", "alice" and "bob" in some form, and removing "ALICE" leaves
        // only "bob" (checked below), so principals are matched without regard to case.
        security.removePrincipalsFromTeam(teamId, set("ALICE"));
        security.addRolesByNameToTeam(teamId, set("dev", "ops"));
        security.removeRolesByNameFromTeam(teamId, set("dev"));
        security.addPermissionsToTeam(teamId, set("release#edit"));
        security.removePermissionsFromTeam(teamId, set("release#view"));
        Team team = security.findTeamById(SUB_FOLDER, teamId).get();
        assertEquals(List.of("bob"), team.getMembers());
        assertEquals(List.of("ops"), team.getRoles());
        assertEquals(List.of("release#edit"), team.getPermissions());

        security.deleteTeam(teamId);
        assertThrows(NotFoundException.class, () -> security.getTeam(teamId));
        // Once the team is deleted, both a read and a change of the team fail with
        // NotFoundException.
        assertThrows(NotFoundException.class, () -> security.addPrincipalsToTeam(teamId, set("carol")));
    }

    /**
     * Builds the team through its type descriptor so it carries the given id, and sets only its
     * name.
     */
    private static Team team(String id, String name) {
        Team team = Type.valueOf(Team.class).getDescriptor().newInstance(id);
        team.setTeamName(name);
        return team;
    }

    /**
     * Converts to the Scala immutable Set that the security repository methods take;
     * java.util.Set.of throws on duplicate values, so callers must pass distinct ones.
     */
    private static Set<String> set(String... values) {
        return CollectionConverters.asScala(java.util.Set.of(values)).toSet();
    }

    /**
     * Keeps the list order, so assertions on the result also check ordering.
     */
    private static List<String> names(List<Team> teams) {
        return teams.stream().map(Team::getTeamName).toList();
    }
}
