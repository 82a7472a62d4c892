/*
 * Tests the rules the team API enforces on folder teams: system teams cannot be dropped,
 * permissions must be known, each request must name the folder it is sent to, and a batch of
 * operations that fails leaves the teams unchanged. A second test checks that the tenant's team
 * limits bind non-admin users and not the admin. Each test drives both TeamFacade and the internal
 * TeamResource over its own Spring context from TeamsContext. Afterwards the context is closed and
 * the security context cleared.
 */
package com.torrotro.xlrelease.api.v1;

import com.torrotro.deployit.checks.Checks.IncorrectArgumentException;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.api.internal.TeamResource;
import com.torrotro.xlrelease.api.v1.forms.CreateTeam;
import com.torrotro.xlrelease.api.v1.views.TeamView;
import com.torrotro.xlrelease.configuration.TenantLimit;
import com.torrotro.xlrelease.exception.RateLimitReachedException;
import com.torrotro.xlrelease.repository.sql.CiJsonStorage;
import com.torrotro.xlrelease.utils.TenantContext;
import com.torrotro.xlrelease.views.teams.TeamUpdateRequest;
import com.torrotro.xlrelease.views.teams.TeamUpdateRequest.Action;
import com.torrotro.xlrelease.views.teams.TeamUpdateRequests;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.context.SecurityContextHolder;

import static com.torrotro.xlrelease.api.v1.TeamsContext.login;
import static com.torrotro.xlrelease.api.v1.TeamsContext.publicTeam;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_FOLDER_SECURITY;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_FOLDER_TEAMS;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_FOLDER_SECURITY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TeamRulesTest {
    private static final String FOLDER = "Applications/Folder1";
    private static final String SUB_FOLDER = FOLDER + "/Folder2";

    /**
     * JUnit creates a new instance for each test method, so each test gets a fresh context and its
     * own in-memory database.
     */
    private final AnnotationConfigApplicationContext context = TeamsContext.create();
    private final TeamFacade facade = context.getBean(TeamFacade.class);
    private final TeamResource resource = context.getBean(TeamResource.class);

    @AfterEach
    void close() {
        SecurityContextHolder.clearContext();
        context.close();
    }

    @Test
    void systemTeamsStayAndPermissionsMustBeKnown() {
        login("admin");
        // Folder Owner is present, so only the other two system teams are named as missing.
        IncorrectArgumentException missing = assertThrows(IncorrectArgumentException.class,
                () -> facade.setTeams(FOLDER, List.of(publicTeam("Folder Owner", List.of()), publicTeam("Devs", List.of()))));
        assertEquals("Cannot update teams with the following system teams missing: [Release Admin, Template Owner]", missing.getMessage());
        // The internal resource applies the same rule: a replacement holding only Devs is refused.
        assertThrows(IncorrectArgumentException.class, () -> resource.replaceTeams(FOLDER,
                List.of(new com.torrotro.xlrelease.views.TeamView(null, "Devs", List.of(), List.of(), false))));
        // All three system teams are present here, but "folder#fly" is not a known permission, so
        // the call is refused.
        assertThrows(IncorrectArgumentException.class, () -> facade.setTeams(FOLDER, systemTeams(publicTeam("Devs", List.of(), "folder#fly"))));
        // Every earlier setTeams on FOLDER failed, so neither the sub folder nor its parent has
        // teams yet; an empty list is accepted for the sub folder and reads back empty.
        facade.setTeams(SUB_FOLDER, List.of());
        assertEquals(List.of(), facade.getTeams(SUB_FOLDER));

        facade.setTeams(FOLDER, systemTeams(publicTeam("Devs", List.of("bob"))));
        assertThrows(IncorrectArgumentException.class, () -> resource.updateTeamOperations(FOLDER, requests(request("Release Admin", Action.DELETE))));
        assertThrows(IncorrectArgumentException.class, () -> resource.updateTeamOperations(FOLDER, requests(request("Devs", Action.ADD_PERMISSIONS, "folder#fly"))));
        // The request names SUB_FOLDER but is sent to FOLDER's endpoint, so it is refused.
        assertThrows(IncorrectArgumentException.class, () -> resource.updateTeamOperations(FOLDER, requests(new TeamUpdateRequest(SUB_FOLDER, "Devs", Action.DELETE, null))));
        // Creating Qa would succeed, but Ghosts does not exist; the next assertion shows Qa was
        // not kept, so the whole batch is rolled back.
        assertThrows(DeployitException.class, () -> resource.updateTeamOperations(FOLDER,
                requests(request("Qa", Action.CREATE), request("Ghosts", Action.ADD_PRINCIPALS, "carol"))));
        assertEquals(List.of("Devs", "Folder Owner", "Release Admin", "Template Owner"), names(facade.getTeams(FOLDER)));

        // Operations run in order: Qa is created and deleted in the same batch and Devs is
        // removed, leaving only the system teams.
        resource.updateTeamOperations(FOLDER, requests(request("Qa", Action.CREATE), request("Qa", Action.DELETE), request("Devs", Action.DELETE)));
        assertEquals(List.of("Folder Owner", "Release Admin", "Template Owner"), names(facade.getTeams(FOLDER)));
    }

    @Test
    void theTeamLimitsOfTheTenantHoldForAllButTheAdmin() {
        login("admin");
        // alice is the Folder Owner and holds the folder security and team permissions, so she may
        // edit teams without being admin.
        facade.setTeams(FOLDER, systemTeams());
        // The limit for the system tenant is written straight into XLR_TENANT_LIMITS as JSON: 4
        // teams per folder and 2 members per team.
        TenantLimit limit = Type.valueOf(TenantLimit.class).getDescriptor().newInstance(TenantContext.SYSTEM_TENANT_ID());
        limit.setProperty("enabled", true);
        limit.setProperty("maxTeamsPerFolder", 4);
        limit.setProperty("maxTeamMembers", 2);
        context.getBean(JdbcTemplate.class).update("INSERT INTO XLR_TENANT_LIMITS (TENANT_ID, CONTENT) VALUES (?, ?)", limit.getId(), CiJsonStorage.toJson(limit));

        login("alice");
        // Three system teams plus Ops make 4, which is the folder limit.
        facade.createTeam(FOLDER, createTeam("Ops", "bob"));
        RateLimitReachedException teams = assertThrows(RateLimitReachedException.class, () -> facade.createTeam(FOLDER, createTeam("Testers")));
        assertEquals("Folder teams limit of 4 reached. You cannot add more folder teams.", teams.getMessage());
        // Deleting Ops frees a team slot, but Testers would get three members against the limit of
        // 2, so the batch is refused.
        assertThrows(RateLimitReachedException.class, () -> resource.updateTeamOperations(FOLDER,
                requests(request("Ops", Action.DELETE), request("Testers", Action.CREATE), request("Testers", Action.ADD_PRINCIPALS, "carol", "dave", "erin"))));
        // Ops already has bob, so adding carol and dave gives it 3 members, which is over the
        // limit of 2.
        assertThrows(RateLimitReachedException.class, () -> resource.updateTeamOperations(FOLDER, requests(request("Ops", Action.ADD_PRINCIPALS, "carol", "dave"))));
        // The same swap with two members passes: the folder stays at 4 teams and Testers has
        // exactly 2 members.
        resource.updateTeamOperations(FOLDER, requests(request("Ops", Action.DELETE), request("Testers", Action.CREATE), request("Testers", Action.ADD_PRINCIPALS, "carol", "dave")));
        assertEquals(List.of("Folder Owner", "Release Admin", "Template Owner", "Testers"), names(facade.getTeams(FOLDER)));

        login("admin");
        // The admin is not held to the limits: a fifth team with three members is accepted.
        facade.createTeam(FOLDER, createTeam("Admins", "carol", "dave", "erin"));
        assertEquals(5, facade.getTeams(FOLDER).size());
    }

    /**
     * Builds the three required system teams, with alice as Folder Owner holding the folder
     * security and team-editing permissions, and appends any extra teams; the list is copied into
     * an ArrayList because List.of is immutable and addAll would fail on it.
     */
    private static List<TeamView> systemTeams(TeamView... others) {
        List<TeamView> teams = new java.util.ArrayList<>(List.of(
                publicTeam("Folder Owner", List.of("alice"), VIEW_FOLDER_SECURITY.getPermissionName(), EDIT_FOLDER_SECURITY.getPermissionName(), EDIT_FOLDER_TEAMS.getPermissionName()),
                publicTeam("Release Admin", List.of()), publicTeam("Template Owner", List.of())));
        teams.addAll(List.of(others));
        return teams;
    }

    /**
     * Every request built here names FOLDER; with no values the list is empty.
     */
    private static TeamUpdateRequest request(String teamName, Action action, String... values) {
        return new TeamUpdateRequest(FOLDER, teamName, action, List.of(values));
    }

    private static TeamUpdateRequests requests(TeamUpdateRequest... requests) {
        return new TeamUpdateRequests(List.of(requests));
    }

    private static CreateTeam createTeam(String name, String... principals) {
        CreateTeam team = new CreateTeam();
        team.setName(name);
        team.setPrincipals(List.of(principals));
        return team;
    }

    private static List<String> names(List<TeamView> teams) {
        return teams.stream().map(TeamView::getTeamName).toList();
    }
}
