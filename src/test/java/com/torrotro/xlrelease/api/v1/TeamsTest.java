/*
 * Tests reading, replacing, deleting and batch-updating the teams of folders and releases through
 * TeamFacade and the internal TeamResource. A third test serves team lists over REST with
 * view-style ids, including the teams of an archived release. Each test seeds its data as admin on
 * its own context and database from TeamsContext. JSON payloads are parsed with the
 * CustomJsonMapper, which also backs the JSON provider of the mock dispatcher.
 */
package com.torrotro.xlrelease.api.v1;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.api.internal.TeamResource;
import com.torrotro.xlrelease.api.v1.views.TeamMemberView;
import com.torrotro.xlrelease.api.v1.views.TeamView;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.param.IdParamConverterProvider;
import com.torrotro.xlrelease.repository.sql.CiJsonStorage;
import com.torrotro.xlrelease.repository.sql.ReleaseDocuments;
import com.torrotro.xlrelease.serialization.json.jackson.CustomJsonMapper;
import com.torrotro.xlrelease.views.teams.TeamUpdateRequests;

import jakarta.ws.rs.Path;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jboss.resteasy.mock.MockDispatcherFactory;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.jboss.resteasy.spi.Dispatcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.context.SecurityContextHolder;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.jakarta.rs.json.JacksonJsonProvider;

import static com.torrotro.xlrelease.api.v1.TeamsContext.login;
import static com.torrotro.xlrelease.api.v1.TeamsContext.publicTeam;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_FOLDER;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_FOLDER_SECURITY;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_RELEASE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_FOLDER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TeamsTest {
    private static final String FOLDER = "Applications/Folder1";
    private static final String SUB_FOLDER = FOLDER + "/Folder2";
    private static final String RELEASE = "Applications/Release1";
    /**
     * The four folder team names in the order getTeams returns them in these tests.
     */
    private static final List<String> FOLDER_TEAMS = List.of("Devs", "Folder Owner", "Release Admin", "Template Owner");

    private final AnnotationConfigApplicationContext context = TeamsContext.create();
    private final TeamFacade facade = context.getBean(TeamFacade.class);
    private final TeamResource resource = context.getBean(TeamResource.class);
    private final JsonMapper mapper = CustomJsonMapper.builder().build();

    @AfterEach
    void close() {
        SecurityContextHolder.clearContext();
        context.close();
    }

    @Test
    void folderTeamsAreReadReplacedDeletedAndUpdated() {
        // The TeamResource bean carries @Path, so the context exposes it as a JAX-RS resource.
        assertTrue(context.getBeansWithAnnotation(Path.class).containsValue(resource));
        login("admin");
        facade.setTeams(FOLDER, List.of(publicTeam("Folder Owner", List.of("alice"), EDIT_FOLDER_SECURITY.getPermissionName()), publicTeam("Release Admin", List.of()),
                publicTeam("Template Owner", List.of()), publicTeam("Devs", List.of("bob"), VIEW_FOLDER.getPermissionName())));
        // The sub folder has no teams of its own, so it reads the four teams of its parent.
        assertEquals(FOLDER_TEAMS, names(facade.getTeams(SUB_FOLDER)));
        // Index 1 is Folder Owner, following the order of FOLDER_TEAMS; the internal view gives
        // each member a name and a type, and alice shows as a PRINCIPAL.
        com.torrotro.xlrelease.views.TeamView owners = resource.getTeams(SUB_FOLDER).get(1);
        assertEquals("alice", owners.getMembers().get(0).getName());
        assertEquals(TeamMemberView.MemberType.PRINCIPAL, owners.getMembers().get(0).getType());

        // Testers has no permissions field and mixes a principal, dave, with a role, Qa.
        List<com.torrotro.xlrelease.views.TeamView> replacement = mapper.readValue("""
                [{"teamName": "Release Admin", "members": [{"name": "carol", "type": "PRINCIPAL"}], "permissions": []},
                 {"teamName": "Testers", "members": [{"name": "dave", "type": "PRINCIPAL"}, {"name": "Qa", "type": "ROLE"}]}]""",
                new TypeReference<List<com.torrotro.xlrelease.views.TeamView>>() { });
        // Stores teams of the sub folder's own; the system team check does not apply there, since
        // only two teams are given.
        resource.replaceTeams(SUB_FOLDER, replacement);
        List<com.torrotro.xlrelease.views.TeamView> replaced = resource.getTeams(SUB_FOLDER);
        assertEquals(List.of("Release Admin", "Testers"), replaced.stream().map(com.torrotro.xlrelease.views.TeamView::getTeamName).toList());
        // A member of type ROLE ends up among the team's roles once the view is converted back to
        // a team.
        assertEquals(List.of("Qa"), replaced.get(1).toTeam().getRoles());
        assertEquals(FOLDER_TEAMS, names(facade.getTeams(FOLDER)));
        // Once the sub folder's own teams are deleted, it inherits the parent's four teams again.
        resource.deleteAllOwnTeams(SUB_FOLDER);
        assertEquals(FOLDER_TEAMS, names(facade.getTeams(SUB_FOLDER)));

        // "Folder1" is the view form of the folder id. The batch creates Ops with erin, swaps bob
        // for frank in Devs, and adds one permission to Devs.
        TeamUpdateRequests requests = mapper.readValue("""
                {"requests": [
                  {"containerId": "Folder1", "teamName": "Ops", "action": "CREATE"},
                  {"containerId": "Folder1", "teamName": "Ops", "action": "ADD_PRINCIPALS", "values": ["erin"]},
                  {"containerId": "Folder1", "teamName": "Devs", "action": "ADD_PRINCIPALS", "values": ["frank"]},
                  {"containerId": "Folder1", "teamName": "Devs", "action": "REMOVE_PRINCIPALS", "values": ["bob"]},
                  {"containerId": "Folder1", "teamName": "Devs", "action": "ADD_PERMISSIONS", "values": ["folder#edit"]}
                ]}""", TeamUpdateRequests.class);
        assertEquals(200, resource.updateTeamOperations(FOLDER, requests).getStatus());
        Map<String, TeamView> teams = facade.getTeams(FOLDER).stream().collect(Collectors.toMap(TeamView::getTeamName, Function.identity()));
        assertEquals(List.of("erin"), teams.get("Ops").getMembers());
        assertEquals(List.of("frank"), teams.get("Devs").getMembers());
        // The added "folder#edit" resolves to EDIT_FOLDER's permission name and comes after the
        // VIEW_FOLDER permission Devs already had.
        assertEquals(List.of(VIEW_FOLDER.getPermissionName(), EDIT_FOLDER.getPermissionName()), teams.get("Devs").getPermissions());
    }

    @Test
    void releaseTeamsAreReplacedAndDeleted() {
        login("admin");
        Release release = Type.valueOf(Release.class).getDescriptor().newInstance(RELEASE);
        release.setTitle("Release 1");
        // The release must be stored before teams can be set on it.
        context.getBean(ReleaseDocuments.class).insert(release);

        facade.setTeams(RELEASE, List.of(publicTeam("Release Admin", List.of("alice"), EDIT_RELEASE.getPermissionName())));
        List<TeamView> teams = facade.getTeams(RELEASE);
        assertEquals(List.of("Release Admin"), names(teams));
        // Team ids are children of the release id, starting with RELEASE + "/Team".
        assertTrue(teams.get(0).getId().startsWith(RELEASE + "/Team"), teams.get(0).getId());
        assertEquals(List.of("alice"), teams.get(0).getMembers());

        // The release's own teams are deleted, and none are read back in their place.
        resource.deleteAllOwnTeams(RELEASE);
        assertEquals(List.of(), facade.getTeams(RELEASE));
    }

    @Test
    void theResourceTakesViewIdsAndReadsTheTeamsOfArchivedReleases() throws Exception {
        login("admin");
        facade.setTeams(FOLDER, List.of(publicTeam("Folder Owner", List.of("alice")), publicTeam("Release Admin", List.of()), publicTeam("Template Owner", List.of())));
        Release archived = Type.valueOf(Release.class).getDescriptor().newInstance("Applications/Release2");
        archived.setTitle("Release 2");
        archived.setStatus(ReleaseStatus.COMPLETED);
        Team team = Type.valueOf(Team.class).getDescriptor().newInstance("Applications/Release2/Team1");
        team.setTeamName("Release Admin");
        team.setMembers(List.of("zoe"));
        archived.addTeam(team);
        // The archived release is written straight into XLR_ARCHIVED_RELEASES with its JSON
        // content, so its team, with zoe as member, is read only from that stored content.
        context.getBean(JdbcTemplate.class).update("INSERT INTO XLR_ARCHIVED_RELEASES (RELEASE_ID, CI_UID, FOLDER_ID, TITLE, STATUS, KIND, CONTENT) "
                + "VALUES (?, 1000, 'Applications', 'Release 2', 'COMPLETED', 'RELEASE', ?)", archived.getId(), CiJsonStorage.toJson(archived));

        // Builds a mock RESTEasy dispatcher that converts the view-form ids in paths, writes JSON
        // with the test's mapper, and serves the context's TeamResource bean as a singleton.
        Dispatcher dispatcher = MockDispatcherFactory.createDispatcher();
        dispatcher.getProviderFactory().registerProviderInstance(new IdParamConverterProvider());
        dispatcher.getProviderFactory().registerProviderInstance(new JacksonJsonProvider(mapper));
        dispatcher.getRegistry().addSingletonResource(resource);

        // "Folder1-Folder2" is the view form of SUB_FOLDER, which has no teams of its own, so the
        // three teams of Folder1 come back with ids in view form.
        JsonNode folderTeams = get(dispatcher, "/teams/Folder1-Folder2");
        assertEquals(List.of("Folder Owner", "Release Admin", "Template Owner"), folderTeams.findValuesAsString("teamName"));
        assertTrue(folderTeams.get(0).get("id").stringValue().startsWith("Folder1-Team"), folderTeams.toString());
        // The archived release's team is returned with its id converted to view form.
        JsonNode releaseTeams = get(dispatcher, "/teams/Release2");
        assertEquals("Release2-Team1", releaseTeams.get(0).get("id").stringValue());
        assertEquals("zoe", releaseTeams.get(0).get("members").get(0).get("name").stringValue());
    }

    /**
     * Sends a GET through the dispatcher, checks for status 200 with the response body as the
     * failure message, and parses that body as JSON.
     */
    private JsonNode get(Dispatcher dispatcher, String path) throws Exception {
        MockHttpResponse response = new MockHttpResponse();
        dispatcher.invoke(MockHttpRequest.get(path), response);
        assertEquals(200, response.getStatus(), response.getContentAsString());
        return mapper.readTree(response.getContentAsString());
    }

    private static List<String> names(List<TeamView> teams) {
        return teams.stream().map(TeamView::getTeamName).toList();
    }
}
