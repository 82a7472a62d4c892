/*
 * Drives the input-variable and gate-condition routes of both TaskApiImpl and TaskResource as
 * different users. It counts calls on the mocked ReleaseActorService to tell whether a call got
 * past the permission check. The constructor stores one release whose only task is owned by alice,
 * and gives the folder two teams: bob can view, and carol can view and edit. A denied call must
 * throw PermissionDeniedException with no actor interaction, while an allowed call reaches the
 * actor once. The logged-in user is cleared after each test.
 */
package com.torrotro.xlrelease.security;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.internal.TaskResource;
import com.torrotro.xlrelease.api.v1.impl.TaskApiImpl;
import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.UserInputTask;
import com.torrotro.xlrelease.features.TaskUpdateVersioningFeature;
import com.torrotro.xlrelease.repository.sql.SqlTaskRepository;
import com.torrotro.xlrelease.scheduler.logs.TaskExecutionLogService;
import com.torrotro.xlrelease.security.authentication.AuthenticationService;
import com.torrotro.xlrelease.service.CommentService;
import com.torrotro.xlrelease.service.GateConditionService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.SseService;
import com.torrotro.xlrelease.service.TaskAccessService;
import com.torrotro.xlrelease.service.TaskSearchService;
import com.torrotro.xlrelease.service.TaskService;
import com.torrotro.xlrelease.service.UploadService;
import com.torrotro.xlrelease.views.converters.CommentViewConverter;
import com.torrotro.xlrelease.views.converters.TasksViewConverter;
import com.torrotro.xlrelease.views.converters.UserViewConverter;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.torrotro.xlrelease.security.SecurityFixture.login;
import static com.torrotro.xlrelease.security.SecurityFixture.team;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_RELEASE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_RELEASE;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

/**
 * The rights of the task routes that change user input values and gate conditions, with the real
 * permission checker and a stand-in release actor: a viewer of the release changes nothing, the
 * owner of the task and an editor of the release do.
 */
class TaskRightsTest {
    private static final String FOLDER = "Applications/Folder1";
    /**
     * This is the one task that fixture.release creates for the single owner passed in the
     * constructor.
     */
    private static final String TASK = FOLDER + "/Release1/Phase1/Task1";

    /**
     * JUnit builds a new instance for each test method by default, so every test gets its own
     * database, teams and mock.
     */
    private final SecurityFixture fixture = new SecurityFixture();
    /**
     * The same mock is given to both the API and the resource, so verify counts calls made through
     * either route.
     */
    private final ReleaseActorService actor = mock(ReleaseActorService.class);
    /**
     * The task API gets a real task repository over the fixture's database and the fixture's
     * checker. Its other collaborators are Mockito mocks.
     */
    private final TaskApiImpl taskApi = new TaskApiImpl(actor, new SqlTaskRepository(fixture.jdbcTemplate, fixture.documents), fixture.checker,
            mock(TaskGranularPermissions.class), mock(GateConditionService.class), mock(UploadService.class), mock(ReleaseService.class),
            mock(AuthenticationService.class), mock(CommentService.class), mock(TaskUpdateVersioningFeature.class));
    private final TaskResource taskResource = new TaskResource(taskApi, mock(ReleaseService.class), mock(TaskService.class), fixture.checker,
            mock(TaskAccessService.class), mock(TaskSearchService.class), actor, mock(TasksViewConverter.class), mock(UserViewConverter.class),
            mock(CommentViewConverter.class), mock(TaskGranularPermissions.class), mock(TaskExecutionLogService.class), mock(SseService.class),
            mock(TaskUpdateVersioningFeature.class));

    TaskRightsTest() {
        fixture.release(FOLDER + "/Release1", false, "alice");
        // alice is in no team, so her allowed calls rest only on owning Task1. carol holds
        // EDIT_RELEASE, and bob holds only VIEW_RELEASE.
        fixture.teams.saveTeamsToPlatform(FOLDER, List.of(
                team(FOLDER, "Viewers", List.of("bob"), List.of(), VIEW_RELEASE),
                team(FOLDER, "Editors", List.of("carol"), List.of(), VIEW_RELEASE, EDIT_RELEASE)));
        // For any arguments the mock returns a new UserInputTask with the TASK id, instead of
        // Mockito's default null.
        when(actor.updateTaskVariables(any(), any(), any(), any())).thenReturn(Type.valueOf(UserInputTask.class).getDescriptor().newInstance(TASK));
    }

    /**
     * Runs after every test, even a failed one, so no login carries over.
     */
    @AfterEach
    void logout() {
        SecurityFixture.logout();
    }

    @Test
    void onlyWhoMayWorkOnTheTaskOrEditTheReleaseSetsItsInputValues() {
        login("bob");
        // Both routes must refuse bob before anything reaches the actor; verifyNoInteractions
        // proves neither call got that far.
        assertThrows(PermissionDeniedException.class, () -> taskApi.updateInputVariables(TASK, List.of()));
        assertThrows(PermissionDeniedException.class, () -> taskResource.updateInputVariables(TASK, null, List.of()));
        verifyNoInteractions(actor);

        // Each login replaces the previous authentication, so no logout is needed between the two
        // users.
        for (String user : List.of("alice", "carol")) {
            login(user);
            taskApi.updateInputVariables(TASK, List.of());
            taskResource.updateInputVariables(TASK, null, List.of());
        }
        // Two users times two routes gives four calls, one per allowed call.
        verify(actor, times(4)).updateTaskVariables(any(), any(), any(), any());
    }

    @Test
    void aViewerOfTheReleaseDoesNotUpdateAGateConditionThroughTheScriptApi() {
        // The condition's id places it under TASK, alice's task in the stored release.
        GateCondition condition = Type.valueOf(GateCondition.class).getDescriptor().newInstance(TASK + "/GateCondition1");
        condition.setChecked(true);
        login("bob");
        // Only the refusal is checked here: bob, a viewer, must get PermissionDeniedException, and
        // the actor must stay untouched.
        assertThrows(PermissionDeniedException.class, () -> taskApi.updateCondition(condition));
        verifyNoInteractions(actor);
    }
}
