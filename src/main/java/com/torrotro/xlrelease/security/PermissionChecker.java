package com.torrotro.xlrelease.security;

import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseKind;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.repository.TeamRepository;
import com.torrotro.xlrelease.service.TeamUpdateOperation;
import com.torrotro.xlrelease.service.UpdateTeamOperation;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import scala.collection.immutable.Seq;
import scala.jdk.javaapi.CollectionConverters;

import static com.torrotro.xlrelease.security.XLReleasePermissions.AUDIT_ALL;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_FOLDER_SECURITY;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_FOLDER_TEAMS;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_RELEASE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_RELEASE_TASK_CONFIGURATION;
import static com.torrotro.xlrelease.security.XLReleasePermissions.START_RELEASE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_FOLDER;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_FOLDER_SECURITY;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_RELEASE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_TEMPLATE;

/**
 * The permission checks of the current user; the void checks throw
 * {@link PermissionDeniedException} when refused. The rules of a single check are those of
 * {@link PermissionContext}; a release id may also be the id of a template, whose permissions
 * then apply (view, edit). The teams of a folder, release or template are governed by the folder
 * security permissions of the folder it is in.
 */
@Component
public class PermissionChecker {
    private static final String GLOBAL_SECURITY_ALIAS = "global";

    private final PermissionEnforcer permissionEnforcer;
    private final RoleService roleService;
    private final TeamRepository teamRepository;
    private final SecuredCis securedCis;
    private final ReleaseRepository releaseRepository;
    private final TaskRepository taskRepository;

    public PermissionChecker(PermissionEnforcer permissionEnforcer, RoleService roleService, TeamRepository teamRepository, SecuredCis securedCis,
                             ReleaseRepository releaseRepository, TaskRepository taskRepository) {
        this.permissionEnforcer = permissionEnforcer;
        this.roleService = roleService;
        this.teamRepository = teamRepository;
        this.securedCis = securedCis;
        this.releaseRepository = releaseRepository;
        this.taskRepository = taskRepository;
    }

    /** Where the permissions of the global roles are kept. */
    public static String GLOBAL_SECURITY_ALIAS() {
        return GLOBAL_SECURITY_ALIAS;
    }

    /** A context for several checks of the current user in one request. */
    public PermissionContext context() {
        return new PermissionContext(Permissions.getAuthentication(), permissionEnforcer, roleService, teamRepository, securedCis, releaseRepository, taskRepository);
    }

    // Generic

    public void check(Permission permission) {
        context().check(permission, null);
    }

    public void check(Permission permission, String ciId) {
        context().check(permission, ciId);
    }

    public void checkAny(Permission... permissions) {
        context().checkAny(null, permissions);
    }

    public void checkAny(String ciId, Permission... permissions) {
        context().checkAny(ciId, permissions);
    }

    public boolean hasGlobalPermission(Permission permission) {
        return context().hasGlobalPermission(permission);
    }

    public boolean hasPermission(Permission permission, String ciId) {
        return context().hasPermission(permission, ciId);
    }

    public boolean hasPermission(Permission permission, Release release) {
        return context().hasPermission(permission, release.getId());
    }

    public boolean isCurrentUserAdmin() {
        return context().isAdmin();
    }

    public boolean isNotAuthenticated() {
        return context().isNotAuthenticated();
    }

    // Releases and templates

    public void checkView(String releaseId) {
        context().checkView(releaseId);
    }

    public void checkView(Release release) {
        context().checkView(release.getId(), release.isTemplate());
    }

    public void checkEdit(String releaseId) {
        context().checkEdit(releaseId);
    }

    public void checkAbort(String releaseId) {
        context().check(EDIT_RELEASE, releaseId);
    }

    /** Seeing and changing the teams of the release or template. */
    public void checkEditSecurity(String releaseId) {
        context().check(EDIT_FOLDER_SECURITY, releaseId);
    }

    /** Seeing the releases of the folder. */
    public void canViewRelease(String folderId) {
        PermissionContext context = context();
        if (!context.hasGlobalPermission(AUDIT_ALL)) {
            context.check(VIEW_RELEASE, folderId);
        }
    }

    /**
     * Needs to see the template and, to put the release in another folder than the template's, to
     * be allowed to create releases in that folder.
     */
    public void checkIsAllowedToCreateReleaseFromTemplate(String templateId, String folderId) {
        PermissionContext context = context();
        context.check(VIEW_TEMPLATE, templateId);
        String targetFolderId = Ids.isNullId(folderId) ? Ids.ROOT_FOLDER_ID : Ids.normalizeId(folderId);
        if (!targetFolderId.equals(Ids.findFolderId(templateId))) {
            context.check(EDIT_RELEASE, targetFolderId);
        }
    }

    /** Needs the release edit permission on the folder (the root folder when null). */
    public void checkIsAllowedToCreateReleaseInFolder(String folderId, ReleaseKind kind) {
        context().check(EDIT_RELEASE, Ids.isNullId(folderId) ? Ids.ROOT_FOLDER_ID : folderId);
    }

    public List<String> filterStartableReleases(List<String> releaseIds) {
        PermissionContext context = context();
        return filter(releaseIds, releaseId -> context.hasPermission(START_RELEASE, releaseId));
    }

    public List<String> filterAbortableReleases(List<String> releaseIds) {
        PermissionContext context = context();
        return filter(releaseIds, releaseId -> context.hasPermission(EDIT_RELEASE, releaseId));
    }

    public void copyPhase(String releaseId) {
        PermissionContext context = context();
        context.checkView(releaseId);
        context.checkEdit(releaseId);
    }

    public void checkReopenTasksInRelease(List<String> taskIds) {
        PermissionContext context = context();
        taskIds.forEach(taskId -> context.checkEditTask(Ids.releaseIdFrom(taskId)));
    }

    public void checkReopenTaskInRelease(String taskId) {
        context().checkEditTask(Ids.releaseIdFrom(taskId));
    }

    // Folders

    /** Everyone sees the root folder. */
    public void checkViewFolder(String folderId) {
        PermissionContext context = context();
        if (!Ids.isRoot(folderId) && !context.hasGlobalPermission(AUDIT_ALL)) {
            context.check(VIEW_FOLDER, folderId);
        }
    }

    /** The teams of the folder's security that the user is in. */
    public Collection<Team> getUserFolderTeams(String folderId) {
        return context().userTeams(folderId);
    }

    // Tasks

    public void checkEditTask(String releaseId) {
        context().checkEditTask(releaseId);
    }

    public void checkViewTask(Task task) {
        PermissionContext context = context();
        if (!context.canViewTask(task)) {
            String releaseId = Ids.releaseIdFrom(task.getId());
            throw PermissionDeniedException.forPermission(PermissionContext.viewPermission(context.isTemplate(releaseId)), releaseId);
        }
    }

    /** Copying a task out of or into the release (or the release of the task). */
    public void checkCopyTask(String releaseId) {
        String id = Ids.releaseIdFrom(releaseId);
        PermissionContext context = context();
        context.checkView(id);
        context.checkEdit(id);
        context.checkEditTask(id);
    }

    public void checkDeleteTasks(List<String> taskIds) {
        PermissionContext context = context();
        taskIds.forEach(taskId -> context.checkEdit(Ids.releaseIdFrom(taskId)));
    }

    /** The attachments of a task, or of a release (or template) when the id is not a task's. */
    public void checkEditAttachment(String ciId) {
        if (Ids.isTaskId(ciId)) {
            checkIsAllowedToEditAttachmentsOnTask(ciId);
        } else {
            context().checkEdit(Ids.releaseIdFrom(ciId));
        }
    }

    /** With the edit task permission, or the granular task configuration permission. */
    public void checkEditTaskConfigurationFacet(String releaseId) {
        PermissionContext context = context();
        if (!context.canEditTask(releaseId) && !context.hasPermission(EDIT_RELEASE_TASK_CONFIGURATION, releaseId)) {
            throw PermissionDeniedException.forPermission(EDIT_RELEASE_TASK_CONFIGURATION, releaseId);
        }
    }

    public void checkIsAllowedToCommentOnTask(String taskId) {
        context().checkIsAllowedToCommentOnTask(taskId);
    }

    public void checkIsAllowedToEditAttachmentsOnTask(String taskId) {
        checkIsAllowedToWorkOnTask(taskId);
    }

    public void checkIsAllowedToStartTask(String taskId) {
        checkIsAllowedToWorkOnTask(taskId);
    }

    /** The owner and the team of the task, and who may edit the tasks of its release. */
    public void checkIsAllowedToWorkOnTask(String taskId) {
        if (!isAllowedToWorkOnTask(taskId)) {
            throw notAllowedToWorkOn(taskId);
        }
    }

    public boolean isAllowedToWorkOnTask(String taskId) {
        return context().canWorkOnTask(taskId);
    }

    public void checkLockTaskPermission(String releaseId) {
        context().checkLockTaskPermission(releaseId);
    }

    public void checkReassignTaskPermission(String releaseId) {
        context().checkReassignTaskPermission(releaseId);
    }

    /** Changing the team of the task: with the edit task permission on the release, or as its owner. */
    public void checkReassignTaskPermission(Task task, Release release) {
        PermissionContext context = context();
        if (!context.canEditTask(release.getId(), release.isTemplate()) && !context.isOwner(task)) {
            throw PermissionDeniedException.forPermission(PermissionContext.editTaskPermission(release.isTemplate()), release.getId());
        }
    }

    public void checkReassignTaskToUser(String taskId, String newOwner) {
        context().checkReassignTaskToUser(taskId, newOwner);
    }

    public void checkReassignTasks(List<String> taskIds, String owner) {
        PermissionContext context = context();
        taskIds.forEach(taskId -> context.checkReassignTaskToUser(taskId, owner));
    }

    /** Completing and skipping a task. */
    public void checkRelevantTaskTransitionPermission(String taskId) {
        checkIsAllowedToWorkOnTask(taskId);
    }

    /** Failing, aborting and retrying a task. */
    public void checkTaskTransitionPermission(String taskId) {
        checkIsAllowedToWorkOnTask(taskId);
    }

    public List<String> filterTasksWithTaskTransitionPermission(List<String> taskIds) {
        PermissionContext context = context();
        return filter(taskIds, context::canWorkOnTask);
    }

    public List<String> filterAllowedToCommentOnTasks(List<String> taskIds) {
        PermissionContext context = context();
        return filter(taskIds, context::canViewTask);
    }

    // Variables

    public void checkEditVariable(Release release, Variable variable) {
        context().check(PermissionContext.editPermission(release.isTemplate()), release.getId());
    }

    /** The variables of a task: also who may work on the task. */
    public void checkEditVariable(Release release, Task task, Variable variable) {
        PermissionContext context = context();
        Permission edit = PermissionContext.editPermission(release.isTemplate());
        if (!context.hasPermission(edit, release.getId()) && !context.canWorkOnTask(task)) {
            throw PermissionDeniedException.forPermission(edit, release.getId());
        }
    }

    // Teams of folders, releases and templates

    public void checkViewTeams(String containerId) {
        PermissionContext context = context();
        if (!context.hasGlobalPermission(AUDIT_ALL)) {
            context.checkAny(containerId, VIEW_FOLDER_SECURITY, EDIT_FOLDER_SECURITY, EDIT_FOLDER_TEAMS);
        }
    }

    /** Creating and deleting teams and changing their permissions change the security; changing members and roles is team editing. */
    public void checkEditTeams(String containerId, Seq<TeamUpdateOperation> operations) {
        PermissionContext context = context();
        boolean changesSecurity = CollectionConverters.asJava(operations).stream().anyMatch(operation ->
                !(operation instanceof UpdateTeamOperation update) || !update.added().permissions().isEmpty() || !update.removed().permissions().isEmpty());
        checkEditTeams(context, containerId, changesSecurity);
    }

    /**
     * Replacing the teams: changing only members and roles of the teams the container has is team
     * editing; adding, removing or renaming teams, changing their permissions or giving an
     * inheriting container teams of its own change the security.
     */
    public void checkEditTeamsAgainstExisting(String containerId, List<Team> submittedTeams) {
        PermissionContext context = context();
        if (context.isAdmin()) {
            return;
        }
        SecuredCi securedCi = securedCis.getEffectiveSecuredCi(containerId);
        boolean ownSecurity = securedCi.getSecurityUid().equals(securedCis.getSecuredCi(containerId).getSecurityUid());
        boolean changesSecurity = !ownSecurity || !permissionsByTeam(teamRepository.getTeams(securedCi)).equals(permissionsByTeam(submittedTeams));
        checkEditTeams(context, containerId, changesSecurity);
    }

    public void checkEditTeamMembers(String containerId, Team team) {
        checkEditTeams(context(), containerId, false);
    }

    public void checkEditTeamPermissions(String containerId, Seq<String> added, Seq<String> removed) {
        checkEditTeams(context(), containerId, !added.isEmpty() || !removed.isEmpty());
    }

    public void checkDeleteTeam(String containerId, Team team) {
        checkEditTeams(context(), containerId, true);
    }

    public void checkDeleteOwnTeams(String containerId) {
        checkEditTeams(context(), containerId, true);
    }

    private static void checkEditTeams(PermissionContext context, String containerId, boolean changesSecurity) {
        if (changesSecurity) {
            context.check(EDIT_FOLDER_SECURITY, containerId);
        } else {
            context.checkAny(containerId, EDIT_FOLDER_TEAMS, EDIT_FOLDER_SECURITY);
        }
    }

    private static Map<String, Set<String>> permissionsByTeam(List<Team> teams) {
        return teams.stream().collect(Collectors.toMap(Team::getTeamName, team -> Set.copyOf(team.getPermissions()), (first, second) -> first));
    }

    private static PermissionDeniedException notAllowedToWorkOn(String taskId) {
        return PermissionDeniedException.withMessage(String.format("You are not allowed to work on task [%s].", taskId));
    }

    private static List<String> filter(List<String> ids, Predicate<String> allowed) {
        return ids.stream().filter(allowed).collect(Collectors.toList());
    }
}
