/*
 * Tests rules of PermissionChecker and TaskGranularPermissions with SecurityFixture. Each test
 * stores its own releases and teams and logs users in to check grants and refusals. The tests
 * cover teams inherited from the nearest parent with teams, the task update directives given by
 * granular permissions, the rights of a task's owner and its team, and which team changes need
 * team editing and which need security editing.
 */
package com.torrotro.xlrelease.security;

import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.torrotro.xlrelease.security.SecurityFixture.login;
import static com.torrotro.xlrelease.security.SecurityFixture.team;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_BLACKOUT;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_FOLDER_SECURITY;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_FOLDER_TEAMS;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_RELEASE_TASK_SCRIPT;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_TASK_DATES;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_TASK_FLAG;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_TEMPLATE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_FOLDER;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_RELEASE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PermissionRulesTest {
    private static final String FOLDER = "Applications/Folder1";
    private static final String SUB_FOLDER = FOLDER + "/Folder2";
    private static final String RELEASE = SUB_FOLDER + "/Release1";
    private static final String TEMPLATE = FOLDER + "/Release2";

    private final SecurityFixture fixture = new SecurityFixture();
    private final PermissionChecker checker = fixture.checker;

    @AfterEach
    void logout() {
        SecurityFixture.logout();
    }

    @Test
    void aContainerWithoutTeamsUsesThoseOfItsNearestParentWithTeams() {
        fixture.release(RELEASE, false);
        // Only FOLDER has teams, so SUB_FOLDER and RELEASE both use its "Viewers" team.
        fixture.teams.saveTeamsToPlatform(FOLDER, List.of(team(FOLDER, "Viewers", List.of("bob"), List.of(), VIEW_FOLDER, VIEW_RELEASE, EDIT_BLACKOUT)));
        login("bob");
        checker.checkViewFolder(SUB_FOLDER);
        checker.checkView(RELEASE);

        fixture.teams.saveTeamsToPlatform(RELEASE, List.of(team(RELEASE, "Release Admin", List.of("eve"), List.of(), VIEW_RELEASE)));
        // Now that RELEASE has teams of its own, FOLDER's teams no longer let bob view it.
        assertThrows(PermissionDeniedException.class, () -> checker.checkView(RELEASE));
        // bob, still logged in, passes the blackout check on RELEASE through FOLDER's
        // EDIT_BLACKOUT. eve, on the release's own team, is refused it below.
        checker.context().checkEditBlackoutPermission(RELEASE);
        login("eve");
        checker.checkView(RELEASE);
        assertThrows(PermissionDeniedException.class, () -> checker.context().checkEditBlackoutPermission(RELEASE));

        // With its own teams gone, RELEASE falls back to FOLDER's teams, and bob can view it
        // again.
        fixture.teams.deleteTeamsFromPlatform(RELEASE);
        login("bob");
        checker.checkView(RELEASE);
    }

    @Test
    void granularPermissionsGiveTheirTaskUpdateDirectives() {
        fixture.release(RELEASE, false);
        fixture.release(TEMPLATE, true);
        fixture.teams.saveTeamsToPlatform(FOLDER, List.of(team(FOLDER, "Planners", List.of("bob"), List.of(), EDIT_TASK_DATES, EDIT_TASK_FLAG, EDIT_RELEASE_TASK_SCRIPT)));
        fixture.teams.saveTeamsToPlatform(TEMPLATE, List.of(team(TEMPLATE, "Template Owner", List.of("carol"), List.of(), EDIT_TEMPLATE)));
        // Works from the checker and the fixture's releases, so it sees the teams stored above.
        TaskGranularPermissions granular = new TaskGranularPermissions(checker, fixture.releases);

        login("bob");
        // Of the Planners' three granular permissions, only dates and flag come back as directives
        // for bob. The admin does get UPDATE_TASK_SCRIPT below.
        assertEquals(Set.of(TaskUpdateDirective.UPDATE_TASK_DATES, TaskUpdateDirective.UPDATE_TASK_FLAG), granular.getUpdateDirectives(RELEASE));
        assertFalse(granular.hasDirectiveToUpdateAllProperties(RELEASE));
        assertThrows(PermissionDeniedException.class, () -> granular.checkHasEditTaskOrEditTaskConfiguration(RELEASE));
        // TEMPLATE has its own team, so the FOLDER Planners team does not apply there and bob is
        // refused.
        assertThrows(PermissionDeniedException.class, () -> granular.getUpdateDirectives(TEMPLATE));

        login("carol");
        // EDIT_TEMPLATE on the template is enough to update all task properties.
        assertTrue(granular.hasDirectiveToUpdateAllProperties(TEMPLATE));
        granular.checkHasEditTaskOrEditTaskConfiguration(TEMPLATE);

        login("admin");
        assertTrue(granular.getUpdateDirectives(RELEASE).contains(TaskUpdateDirective.UPDATE_TASK_SCRIPT));
        assertTrue(granular.hasDirectiveToUpdateAllProperties(RELEASE));
    }

    @Test
    void theOwnerAndTheTeamOfATaskMayWorkOnIt() {
        fixture.release(RELEASE, false, "olga", "");
        String ownTask = RELEASE + "/Phase1/Task1";
        String teamTask = RELEASE + "/Phase1/Task2";
        fixture.documents.modify(RELEASE, release -> {
            // Task2 is assigned to the Ops team, while Task1 keeps no team.
            release.getTask(teamTask).setTeam("Ops");
            // The modify callback has to return a value, and null is enough here.
            return null;
        });
        // Ops holds tom but no permissions, so what tom does below comes from team membership
        // alone.
        fixture.teams.saveTeamsToPlatform(FOLDER, List.of(team(FOLDER, "Ops", List.of("tom"), List.of())));

        login("olga");
        checker.checkTaskTransitionPermission(ownTask);
        checker.checkIsAllowedToCommentOnTask(ownTask);
        checker.checkReassignTaskToUser(ownTask, "tom");
        // Working on her own task does not let olga view the release or work on the team's task.
        assertThrows(PermissionDeniedException.class, () -> checker.checkView(RELEASE));
        assertFalse(checker.isAllowedToWorkOnTask(teamTask));

        login("tom");
        // Only the team task is kept for tom. He may assign it to himself but not to someone
        // outside the team.
        assertEquals(List.of(teamTask), checker.filterTasksWithTaskTransitionPermission(List.of(ownTask, teamTask)));
        checker.checkReassignTaskToUser(teamTask, "tom");
        assertThrows(PermissionDeniedException.class, () -> checker.checkReassignTaskToUser(teamTask, "olga"));
    }

    @Test
    void teamEditorsChangeMembersAndSecurityEditorsChangeTheRest() {
        // tom can edit teams only (EDIT_FOLDER_TEAMS), and olga can edit security
        // (EDIT_FOLDER_SECURITY).
        fixture.teams.saveTeamsToPlatform(FOLDER, List.of(
                team(FOLDER, "Folder Owner", List.of("olga"), List.of(), EDIT_FOLDER_SECURITY),
                team(FOLDER, "Team Editors", List.of("tom"), List.of(), EDIT_FOLDER_TEAMS)));
        List<Team> withNewMember = List.of(
                team(FOLDER, "Folder Owner", List.of("olga", "tom"), List.of(), EDIT_FOLDER_SECURITY),
                team(FOLDER, "Team Editors", List.of("tom"), List.of(), EDIT_FOLDER_TEAMS));
        List<Team> withNewPermission = List.of(
                team(FOLDER, "Folder Owner", List.of("olga"), List.of(), EDIT_FOLDER_SECURITY),
                team(FOLDER, "Team Editors", List.of("tom"), List.of(), EDIT_FOLDER_TEAMS, EDIT_FOLDER_SECURITY));

        login("tom");
        checker.checkViewTeams(SUB_FOLDER);
        // Adding a member is a team change and passes for tom. Adding a permission needs security
        // editing and fails.
        checker.checkEditTeamsAgainstExisting(FOLDER, withNewMember);
        assertThrows(PermissionDeniedException.class, () -> checker.checkEditTeamsAgainstExisting(FOLDER, withNewPermission));
        // tom can view SUB_FOLDER's teams but cannot edit them.
        assertThrows(PermissionDeniedException.class, () -> checker.checkEditTeamsAgainstExisting(SUB_FOLDER, withNewMember));
        // EDIT_FOLDER_TEAMS alone does not allow deleting the folder's own teams.
        assertThrows(PermissionDeniedException.class, () -> checker.checkDeleteOwnTeams(FOLDER));

        login("olga");
        // EDIT_FOLDER_SECURITY allows both the permission change and the deletion of a team.
        checker.checkEditTeamsAgainstExisting(FOLDER, withNewPermission);
        checker.checkDeleteTeam(FOLDER, withNewPermission.get(1));
    }
}
