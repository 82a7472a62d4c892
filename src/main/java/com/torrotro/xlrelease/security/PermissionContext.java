package com.torrotro.xlrelease.security;

import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.repository.TeamRepository;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;

import static com.torrotro.xlrelease.security.XLReleasePermissions.AUDIT_ALL;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_BLACKOUT;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_RELEASE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_RELEASE_FAILURE_HANDLER;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_RELEASE_PRECONDITION;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_RELEASE_TASK;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_TEMPLATE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_TEMPLATE_FAILURE_HANDLER;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_TEMPLATE_PRECONDITION;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_RELEASE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_TEMPLATE;

/**
 * The permission checks of the current user for one request. What the checks read (whether the
 * user is the admin, the user's global permissions and roles, the user's teams on each container,
 * whether a release is a template) is read once, so several checks in a row cost one look-up each.
 *
 * <p>The admin passes every check. A global permission comes from the user's roles. Any other
 * permission on an id is granted by the user's teams (by name or through one of the user's roles)
 * on the container that holds the security of the id: folder permissions on the folder of the id,
 * the others on the release or template the id is in, or on the folder when the id is one; each
 * takes the teams of its nearest parent when it has none of its own.
 */
public class PermissionContext {
    private final Authentication authentication;
    private final PermissionEnforcer permissionEnforcer;
    private final RoleService roleService;
    private final TeamRepository teamRepository;
    private final SecuredCis securedCis;
    private final ReleaseRepository releaseRepository;
    private final TaskRepository taskRepository;

    private Boolean admin;
    private Set<String> roleNames;
    private final Map<Permission, Boolean> globalPermissions = new HashMap<>();
    private final Map<String, List<Team>> teamsByContainer = new HashMap<>();
    private final Map<String, Boolean> templates = new HashMap<>();

    PermissionContext(Authentication authentication, PermissionEnforcer permissionEnforcer, RoleService roleService, TeamRepository teamRepository,
                      SecuredCis securedCis, ReleaseRepository releaseRepository, TaskRepository taskRepository) {
        this.authentication = authentication;
        this.permissionEnforcer = permissionEnforcer;
        this.roleService = roleService;
        this.teamRepository = teamRepository;
        this.securedCis = securedCis;
        this.releaseRepository = releaseRepository;
        this.taskRepository = taskRepository;
    }

    public void checkView(String releaseId) {
        checkView(releaseId, isTemplate(releaseId));
    }

    public void checkEdit(String releaseId) {
        check(editPermission(isTemplate(releaseId)), releaseId);
    }

    public void checkEditTask(String releaseId) {
        check(editTaskPermission(isTemplate(releaseId)), releaseId);
    }

    public boolean canEditTask(String releaseId) {
        return canEditTask(releaseId, isTemplate(releaseId));
    }

    public void checkLockTaskPermission(String releaseId) {
        checkEditTask(releaseId);
    }

    public void checkEditPreconditionPermission(String releaseId) {
        check(isTemplate(releaseId) ? EDIT_TEMPLATE_PRECONDITION : EDIT_RELEASE_PRECONDITION, releaseId);
    }

    public void checkEditFailureHandlerPermission(String releaseId) {
        check(isTemplate(releaseId) ? EDIT_TEMPLATE_FAILURE_HANDLER : EDIT_RELEASE_FAILURE_HANDLER, releaseId);
    }

    /** Blackout postponing is a folder permission, held on the folder of the release. */
    public void checkEditBlackoutPermission(String releaseId) {
        check(EDIT_BLACKOUT, releaseId);
    }

    /** Giving the tasks of the release to other owners or teams. */
    public void checkReassignTaskPermission(String releaseId) {
        checkEditTask(releaseId);
    }

    /**
     * Passes with the edit task permission on the release; without it, the owner of the task may
     * give it to anyone or clear its owner, and a member of the task's team may take it.
     */
    public void checkReassignTaskToUser(String taskId, String newOwner) {
        String releaseId = Ids.releaseIdFrom(taskId);
        if (canEditTask(releaseId)) {
            return;
        }
        Task task = task(taskId);
        boolean takesTask = newOwner != null && newOwner.equalsIgnoreCase(userName()) && isInTeamOf(task);
        if (!isOwner(task) && !takesTask) {
            throw PermissionDeniedException.forPermission(editTaskPermission(isTemplate(releaseId)), releaseId);
        }
    }

    /** Whoever may see the task may comment on it. */
    public void checkIsAllowedToCommentOnTask(String taskId) {
        if (!canViewTask(taskId)) {
            throw PermissionDeniedException.withMessage(String.format("You cannot comment on task [%s].", taskId));
        }
    }

    boolean isAdmin() {
        if (admin == null) {
            admin = permissionEnforcer.isAdmin(authentication);
        }
        return admin;
    }

    boolean isNotAuthenticated() {
        return authentication == null || !authentication.isAuthenticated() || authentication instanceof AnonymousAuthenticationToken;
    }

    boolean hasGlobalPermission(Permission permission) {
        return isAdmin() || !isNotAuthenticated() && globalPermissions.computeIfAbsent(permission, p -> permissionEnforcer.hasPermission(authentication, p));
    }

    /** A null id asks for the permission globally. */
    boolean hasPermission(Permission permission, String ciId) {
        if (isAdmin()) {
            return true;
        }
        if (Permission.GLOBAL.equals(permission.getLevel()) || Ids.isNullId(ciId)) {
            return hasGlobalPermission(permission);
        }
        String containerId = "folder".equals(permission.getLevel()) ? Ids.findFolderId(ciId) : releaseOrFolder(ciId);
        return userTeams(containerId).stream().anyMatch(team -> team.getPermissions().contains(permission.getPermissionName()));
    }

    boolean hasAnyPermission(String ciId, Permission... permissions) {
        return Arrays.stream(permissions).anyMatch(permission -> hasPermission(permission, ciId));
    }

    void check(Permission permission, String ciId) {
        if (!hasPermission(permission, ciId)) {
            throw PermissionDeniedException.forPermission(permission, Ids.isNullId(ciId) ? null : ciId);
        }
    }

    void checkAny(String ciId, Permission... permissions) {
        if (!hasAnyPermission(ciId, permissions)) {
            String names = Arrays.stream(permissions).map(Permission::getPermissionName).collect(Collectors.joining("', '"));
            throw PermissionDeniedException.withMessage(Ids.isNullId(ciId)
                    ? String.format("You need one of the permissions '%s'", names)
                    : String.format("You need one of the permissions '%s' on %s", names, ciId));
        }
    }

    /** Audit permission holders see everything. */
    boolean canView(String releaseId, boolean template) {
        return hasPermission(viewPermission(template), releaseId) || hasGlobalPermission(AUDIT_ALL);
    }

    void checkView(String releaseId, boolean template) {
        if (!canView(releaseId, template)) {
            throw PermissionDeniedException.forPermission(viewPermission(template), releaseId);
        }
    }

    boolean canEditTask(String releaseId, boolean template) {
        return hasPermission(editTaskPermission(template), releaseId);
    }

    /** Who may see the release, and the owner and the team of the task. */
    boolean canViewTask(Task task) {
        String releaseId = Ids.releaseIdFrom(task.getId());
        boolean template = task.getRelease() != null ? task.getRelease().isTemplate() : isTemplate(releaseId);
        return canView(releaseId, template) || isOwner(task) || isInTeamOf(task);
    }

    boolean canViewTask(String taskId) {
        return canView(Ids.releaseIdFrom(taskId), isTemplate(Ids.releaseIdFrom(taskId))) || canViewTask(task(taskId));
    }

    /** Who may edit the tasks of the release, and the owner and the team of the task. */
    boolean canWorkOnTask(Task task) {
        String releaseId = Ids.releaseIdFrom(task.getId());
        boolean template = task.getRelease() != null ? task.getRelease().isTemplate() : isTemplate(releaseId);
        return canEditTask(releaseId, template) || isOwner(task) || isInTeamOf(task);
    }

    boolean canWorkOnTask(String taskId) {
        return canEditTask(Ids.releaseIdFrom(taskId)) || canWorkOnTask(task(taskId));
    }

    boolean isOwner(Task task) {
        return !isNotAuthenticated() && task.hasOwner() && task.getOwner().equalsIgnoreCase(userName());
    }

    /** Whether the user is in the team the task is assigned to, one of the teams of its release. */
    boolean isInTeamOf(Task task) {
        return task.hasTeam() && userTeams(Ids.releaseIdFrom(task.getId())).stream().anyMatch(team -> task.getTeam().equals(team.getTeamName()));
    }

    /** The teams the user is in, by name or through a role, of the container's own or inherited security. */
    List<Team> userTeams(String containerId) {
        if (isNotAuthenticated()) {
            return List.of();
        }
        return teamsByContainer.computeIfAbsent(Ids.normalizeId(containerId),
                id -> teamRepository.getTeams(securedCis.getEffectiveSecuredCi(id)).stream().filter(this::isInTeam).toList());
    }

    /** Whether the release is a template; an id of no live release (e.g. an archived one) is taken for a release. */
    boolean isTemplate(String releaseId) {
        return templates.computeIfAbsent(Ids.normalizeId(releaseId), id -> releaseRepository.exists(id) && releaseRepository.isTemplate(id));
    }

    Task task(String taskId) {
        return taskRepository.findById(taskId);
    }

    String userName() {
        return authentication == null ? null : authentication.getName();
    }

    static Permission viewPermission(boolean template) {
        return template ? VIEW_TEMPLATE : VIEW_RELEASE;
    }

    static Permission editPermission(boolean template) {
        return template ? EDIT_TEMPLATE : EDIT_RELEASE;
    }

    static Permission editTaskPermission(boolean template) {
        return template ? EDIT_TEMPLATE : EDIT_RELEASE_TASK;
    }

    private boolean isInTeam(Team team) {
        return team.hasMember(userName()) || team.getRoles().stream().anyMatch(role -> roleNames().contains(role.toLowerCase(Locale.ROOT)));
    }

    private Set<String> roleNames() {
        if (roleNames == null) {
            roleNames = roleService.getRolesFor(authentication).stream().map(role -> role.getName().toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        }
        return roleNames;
    }

    /** The release or template the id is or is in; the id itself (a folder) when it is in none. */
    private static String releaseOrFolder(String ciId) {
        try {
            return Ids.releaseIdFrom(ciId);
        } catch (IllegalArgumentException notInARelease) {
            return Ids.normalizeId(ciId);
        }
    }
}
