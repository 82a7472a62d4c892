/*
 * Tests a real PermissionChecker on ReleaseResource, CommentResource and DependencyResource, with
 * repositories and services mocked. The mocked team repository returns the shared teams list for
 * any lookup. team() puts a single team in that list, and login() sets the current user in the
 * Spring security context. The checker finds bob as the owner of the one task. The context is
 * cleared after each test.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.features.TaskUpdateVersioningFeature;
import com.torrotro.xlrelease.repository.CommentRepository;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.repository.TeamRepository;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.TaskGranularPermissions;
import com.torrotro.xlrelease.service.CommentService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.TaskService;
import com.torrotro.xlrelease.views.CommentView;
import com.torrotro.xlrelease.views.DependencyView;
import com.torrotro.xlrelease.views.UserView;
import com.torrotro.xlrelease.views.VariableOrDependencyView;
import com.torrotro.xlrelease.views.converters.CommentViewConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_TASK_TAGS;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_RELEASE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

/** The permission checker on the phases, comments and dependencies of a release whose task is bob's. */
class ReleaseResourceTest {
    private static final String RELEASE = "Applications/Folder1/Release1";
    private static final String TASK = RELEASE + "/Phase1/Task1";

    /**
     * Shared with the mocked team repository, so a change made through team() is seen by the
     * checker on its next lookup.
     */
    private final List<Team> teams = new ArrayList<>();
    private final TaskRepository tasks = mock(TaskRepository.class);
    private final ReleaseRepository releases = mock(ReleaseRepository.class);
    private final PermissionChecker checker;

    ReleaseResourceTest() {
        TeamRepository teamRepository = mock(TeamRepository.class);
        when(teamRepository.getTeams(any())).thenReturn(teams);
        // The task is created through its type descriptor and owned by bob; the mocked task
        // repository returns it for the TASK id.
        Task task = create(Task.class, TASK);
        task.setOwner("bob");
        when(tasks.findById(TASK)).thenReturn(task);
        RoleService roles = mock(RoleService.class);
        // The same mocked RoleService serves both the enforcer and the checker.
        checker = new PermissionChecker(new PermissionEnforcer(roles, null), roles, teamRepository, mock(SecuredCis.class), releases, tasks);
    }

    @AfterEach
    void logout() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void onlyWhoMayViewTheReleaseSeesItsPhases() {
        // Only the release service and the checker are supplied; the other collaborators are null.
        ReleaseResource resource = new ReleaseResource(mock(ReleaseService.class), checker, null, null, null, null, null, null, null, null, null, null, null, null, null);
        team("carol", VIEW_RELEASE);

        login("carol");
        // carol, in a team with VIEW_RELEASE, gets the phases, an empty list here.
        assertEquals(List.of(), resource.getPhases(RELEASE));
        login("dave");
        // dave is in no team and is refused.
        assertThrows(PermissionDeniedException.class, () -> resource.getPhases(RELEASE));
    }

    @Test
    void aTaskOwnerWhoMayNotEditTheTaskChangesAndDeletesOnlyTheirOwnComments() {
        CommentRepository comments = mock(CommentRepository.class);
        // Comment ids are TASK + "/Comment" + author, such as .../Commentalice, each returned by
        // the mocked repository with that author.
        for (String author : List.of("alice", "bob")) {
            Comment comment = create(Comment.class, TASK + "/Comment" + author);
            comment.setAuthor(author);
            when(comments.findById(comment.getId())).thenReturn(comment);
        }
        CommentService service = mock(CommentService.class);
        CommentResource resource = new CommentResource(service, comments, tasks, checker, mock(CommentViewConverter.class));
        CommentView byBob = new CommentView(create(Comment.class, null), new UserView("bob", null));

        login("bob");
        // bob owns the task but has no team permission, so alice's comment can be neither changed
        // nor deleted.
        assertThrows(PermissionDeniedException.class, () -> resource.updateComment(TASK + "/Commentalice", byBob));
        assertThrows(PermissionDeniedException.class, () -> resource.deleteComment(TASK + "/Commentalice", byBob));
        // The refusals happen before the comment service is reached.
        verifyNoInteractions(service);
        resource.updateComment(TASK + "/Commentbob", byBob);
        resource.deleteComment(TASK + "/Commentbob", byBob);
        // Only deletion is checked to reach the service, with any comment and any string.
        verify(service).delete(any(), anyString());
    }

    @Test
    void aDependencyChangeIsRefusedToWhoMayNotEditTheTasks() {
        String dependency = TASK + "/Dependency1";
        ReleaseActorService actor = mock(ReleaseActorService.class);
        TaskService taskService = mock(TaskService.class);
        when(taskService.findById(any(), any())).thenReturn(create(Task.class, TASK));
        DependencyResource resource = new DependencyResource(checker, null, null, actor, new TaskGranularPermissions(checker, releases),
                mock(TaskUpdateVersioningFeature.class), taskService);
        // A dependency view pointing at the variable "${next}".
        DependencyView view = new DependencyView(null, new VariableOrDependencyView("${next}"), false, false);

        // EDIT_TASK_TAGS alone is not enough to change a dependency.
        team("bob", EDIT_TASK_TAGS);
        login("bob");
        assertThrows(PermissionDeniedException.class, () -> resource.updateDependency(dependency, null, view));
        // The refusal comes before the actor service is used.
        verifyNoInteractions(actor);
    }

    private static <T extends ConfigurationItem> T create(Class<T> type, String id) {
        // Builds an empty instance of the type with the given id through its registered
        // descriptor.
        return Type.valueOf(type).getDescriptor().newInstance(id);
    }

    /**
     * Replaces the list's contents with a single team of one member, so only the latest call
     * counts.
     */
    private void team(String member, Permission... permissions) {
        Team team = create(Team.class, RELEASE + "/Team1");
        team.setMembers(List.of(member));
        team.setPermissions(Stream.of(permissions).map(Permission::getPermissionName).toList());
        teams.clear();
        teams.add(team);
    }

    static void login(String username) {
        // An authenticated token with no credentials and no authorities; logout() in each class
        // clears it.
        SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated(username, null, List.of()));
    }
}
