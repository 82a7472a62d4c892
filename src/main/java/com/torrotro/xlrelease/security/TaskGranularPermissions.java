/*
 * Works out which parts of a task the current user may edit in a given release or template. A
 * fixed table pairs each granular edit permission with a TaskUpdateDirective. getUpdateDirectives
 * checks every permission against the release through PermissionChecker and collects the matching
 * directives. The script directive is dropped without the global CREATE_EDIT_SCRIPT permission,
 * and an empty result is refused with PermissionDeniedException. The other methods build on that
 * set, or on ReleaseRepository.isTemplate, to decide between whole-task and partial edits.
 */
package com.torrotro.xlrelease.security;

import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.repository.ReleaseRepository;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TaskGranularPermissions {
    private PermissionChecker permissionChecker;

    private ReleaseRepository releaseRepository;

    /**
     * One entry per permission. Collectors.toMap throws on a duplicate key, so listing a
     * permission twice makes construction fail.
     */
    private final Map<Permission, TaskUpdateDirective> permissionToUpdateDirective = Stream
            .of(new Object[][]{
                    {XLReleasePermissions.EDIT_RELEASE_TASK, TaskUpdateDirective.UPDATE_RELEASE_TASK},
                    {XLReleasePermissions.EDIT_TEMPLATE, TaskUpdateDirective.UPDATE_TEMPLATE_TASK},
                    {XLReleasePermissions.EDIT_RELEASE_TASK_CONFIGURATION, TaskUpdateDirective.UPDATE_TASK_CONFIGURATION},
                    {XLReleasePermissions.EDIT_TASK_TAGS, TaskUpdateDirective.UPDATE_TASK_TAGS},
                    {XLReleasePermissions.EDIT_RELEASE_TASK_SCRIPT, TaskUpdateDirective.UPDATE_TASK_SCRIPT},
                    {XLReleasePermissions.EDIT_TASK_DATES, TaskUpdateDirective.UPDATE_TASK_DATES},
                    {XLReleasePermissions.EDIT_TASK_FLAG, TaskUpdateDirective.UPDATE_TASK_FLAG},
                    {XLReleasePermissions.EDIT_TASK_DESCRIPTION, TaskUpdateDirective.UPDATE_TASK_DESCRIPTION_AND_TITLE},
                    {XLReleasePermissions.EDIT_RELEASE_FAILURE_HANDLER, TaskUpdateDirective.UPDATE_TASK_FAILURE_HANDLER},
                    {XLReleasePermissions.EDIT_RELEASE_PRECONDITION, TaskUpdateDirective.UPDATE_TASK_PRECONDITION},
                    {XLReleasePermissions.EDIT_TEMPLATE_FAILURE_HANDLER, TaskUpdateDirective.UPDATE_TEMPLATE_TASK_FAILURE_HANDLER},
                    {XLReleasePermissions.EDIT_TEMPLATE_PRECONDITION, TaskUpdateDirective.UPDATE_TEMPLATE_TASK_PRECONDITION},
                    {XLReleasePermissions.EDIT_BLACKOUT, TaskUpdateDirective.UPDATE_TASK_BLACKOUT_POSTPONE}
            })
            .collect(Collectors.toMap(data -> (Permission) data[0], data -> (TaskUpdateDirective) data[1]));

    /**
     * This is a key-set view of the table, so it holds exactly the permissions that have a
     * directive.
     */
    private final Set<Permission> allTaskGranularPermissions = permissionToUpdateDirective.keySet();

    @Autowired
    public TaskGranularPermissions(
        PermissionChecker permissionChecker,
        final ReleaseRepository releaseRepository
    ) {
        this.permissionChecker = permissionChecker;
        this.releaseRepository = releaseRepository;
    }

    /**
     * This does not simply return false for a user with no granular permission.
     * getUpdateDirectives throws in that case.
     */
    public boolean hasEditTaskConfigurationGranularPermission(final String releaseId) {
        return getUpdateDirectives(releaseId).contains(TaskUpdateDirective.UPDATE_TASK_CONFIGURATION);
    }

    /**
     * For example, a user holding EDIT_TASK_TAGS and EDIT_RELEASE_TASK_SCRIPT on the release, but
     * without global CREATE_EDIT_SCRIPT, gets {UPDATE_TASK_TAGS}. If that user held only the
     * script permission, the set would become empty and the call would throw.
     */
    public Set<TaskUpdateDirective> getUpdateDirectives(final String releaseId) {
        Set<TaskUpdateDirective> directives = allTaskGranularPermissions.stream()
                .filter(permission -> permissionChecker.hasPermission(permission, releaseId)).map(permissionToUpdateDirective::get).collect(Collectors.toSet());
        // Script editing needs both the per-release permission and the global one. Removing the
        // directive after collection enforces that.
        if (!permissionChecker.hasGlobalPermission(XLReleasePermissions.CREATE_EDIT_SCRIPT)) {
            directives.remove(TaskUpdateDirective.UPDATE_TASK_SCRIPT);
        }
        // An empty set is never returned. Callers can rely on a non-empty set or an exception.
        if (directives.isEmpty()) {
            throw PermissionDeniedException.withMessage("You are not allowed to edit tasks of this release.");
        }
        return directives;
    }

    /**
     * Because getUpdateDirectives throws on an empty set, a false result here only means the user
     * lacks the full-edit directive that matches the release kind.
     */
    public boolean hasDirectiveToUpdateAllProperties(final String releaseId) {
        return hasDirectiveToUpdateAllProperties(releaseId, getUpdateDirectives(releaseId));
    }

    /**
     * A null or empty set gives false. Otherwise the full-edit directive must match the kind. A
     * template needs UPDATE_TEMPLATE_TASK and a release needs UPDATE_RELEASE_TASK, so for example
     * UPDATE_RELEASE_TASK alone on a template gives false.
     */
    public boolean hasDirectiveToUpdateAllProperties(final String releaseId, Set<TaskUpdateDirective> directives) {
        boolean isTemplate = releaseRepository.isTemplate(releaseId);
        boolean isDefinedAndNotEmpty = directives != null && !directives.isEmpty();
        return isDefinedAndNotEmpty && (isTemplate && directives.contains(TaskUpdateDirective.UPDATE_TEMPLATE_TASK) || !isTemplate && directives.contains(TaskUpdateDirective.UPDATE_RELEASE_TASK));
    }

    /**
     * The full edit permission is checked first, and the granular lookup runs only if that fails.
     * A user with no granular permission at all gets the "not allowed to edit tasks" exception
     * from getUpdateDirectives. The forPermission exception is reached only when the user has some
     * directives but not UPDATE_TASK_CONFIGURATION.
     */
    public void checkHasEditTaskOrEditTaskConfiguration(final String releaseId) {
        final boolean isTemplate = releaseRepository.isTemplate(releaseId);
        Permission permission = isTemplate ? XLReleasePermissions.EDIT_TEMPLATE : XLReleasePermissions.EDIT_RELEASE_TASK;
        if (!permissionChecker.hasPermission(permission, releaseId) && !hasEditTaskConfigurationGranularPermission(releaseId)) {
            throw PermissionDeniedException.forPermission(permission, releaseId);
        }
    }
}
