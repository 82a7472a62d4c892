/*
 * Decides which task types the current user may use. It starts from every registered type
 * (built-in, Python script and container types) and overlays the task access records saved in the
 * configuration repository. Each call rebuilds views for all types, defaulting to allowed to all
 * with no roles, then applies the saved records by task type. The resulting allowed list feeds
 * both the task definition catalogue and the checks that reject tasks of disallowed types. Saved
 * records are written back one per type through the configuration service.
 */
package com.torrotro.xlrelease.service;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.xlrelease.api.v1.views.TaskAccessView;
import com.torrotro.xlrelease.configuration.TaskAccess;
import com.torrotro.xlrelease.customscripts.ScriptTypes;
import com.torrotro.xlrelease.domain.ContainerTaskDefinition;
import com.torrotro.xlrelease.domain.PythonScriptDefinition;
import com.torrotro.xlrelease.domain.ResolvableScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskDefinition;
import com.torrotro.xlrelease.domain.utils.TaskTypes;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.security.XLReleasePermissions;

import io.micrometer.core.annotation.Timed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static java.util.stream.Collectors.toList;

@Service
public class TaskAccessService {

    private final ScriptTypes scriptTypes;
    private final ConfigurationRepository configurationRepository;
    private final ConfigurationService configurationService;
    private final RoleService roleService;
    private final PermissionEnforcer permissionEnforcer;

    @Autowired
    public TaskAccessService(ScriptTypes scriptTypes,
                             ConfigurationRepository configurationRepository,
                             ConfigurationService configurationService,
                             RoleService roleService,
                             PermissionEnforcer permissionEnforcer) {
        this.scriptTypes = scriptTypes;
        this.configurationRepository = configurationRepository;
        this.configurationService = configurationService;
        this.roleService = roleService;
        this.permissionEnforcer = permissionEnforcer;
    }

    /**
     * The result has one view per registered type; types with no saved record keep the default of
     * allowed to all.
     */
    @Timed
    public List<TaskAccessView> getTaskAccesses() {
        // Get all task access views,
        List<TaskAccessView> taskAccessViews = getAllTaskAccessViews();

        // find the saved task access in db
        List<TaskAccess> taskAccesses = readTaskAccesses();

        // merge the task access views with the saved task access.
        taskAccessViews = mergeWithTaskAccesses(taskAccessViews, taskAccesses);

        return taskAccessViews;
    }

    /**
     * Order is built-in types, then Python script types, then container types; getAllTaskTypes
     * reads the same sources in the same order.
     */
    private List<TaskAccessView> getAllTaskAccessViews() {
        return Stream.of(TaskTypes.getDefaultTaskTypes(), scriptTypes.getPythonScriptTypes(), scriptTypes.getContainerTaskTypes())
            .flatMap(Collection::stream)
            .map(this::taskToAccessView)
            .collect(toList());
    }

    /**
     * Every fresh view starts allowed to all with an empty, mutable role list, which
     * mergeWithTaskAccesses may later fill.
     */
    private TaskAccessView taskToAccessView(Type type) {
        return new TaskAccessView(
            TaskDefinition.getDisplayGroup(type),
            type.toString(),
            TaskDefinition.getDisplayName(type),
            true,
            new ArrayList<>());
    }

    private List<TaskAccess> readTaskAccesses() {
        return configurationRepository.findAllByType(Type.valueOf(TaskAccess.class));
    }

    /**
     * Mutates the given views in place: the index map holds the same view objects, so the returned
     * list carries the saved settings. A saved record whose name matches no registered type is
     * skipped, and Guava's uniqueIndex throws if two views share a task type. Roles are appended
     * to each view's empty default list.
     */
    private List<TaskAccessView> mergeWithTaskAccesses(final List<TaskAccessView> taskAccessViews, final List<TaskAccess> taskAccesses) {
        ImmutableMap<String, TaskAccessView> taskTypeToTaskAccessView = Maps.uniqueIndex(taskAccessViews, view -> view.getTaskType());
        for (TaskAccess taskAccess : taskAccesses) {
            String taskType = taskAccess.getName();
            if (taskTypeToTaskAccessView.containsKey(taskType)) {
                TaskAccessView taskAccessView = taskTypeToTaskAccessView.get(taskType);
                taskAccessView.setAllowedToAll(taskAccess.isAllowedToAll());
                taskAccessView.getRoles().addAll(taskAccess.getRoles());
            }
        }
        return taskAccessViews;
    }

    /**
     * Admins get every registered type; others get the types whose view is granted to any of their
     * role names, which are collected into a set for lookups.
     */
    @Timed
    public List<Type> getAllowedTaskTypesForAuthenticatedUser() {
        List<Role> roles = roleService.getRolesFor(Permissions.getAuthentication());
        final boolean isAdmin = permissionEnforcer.isCurrentUserAdmin();
        final Set<String> roleNamesForAuthenticatedUser = new HashSet<>(transform(roles, Role::getName));
        return getTaskAccesses().stream()
            .filter(taskAccess -> isAdmin || taskAccess.isGrantedForRoles(roleNamesForAuthenticatedUser))
            .map(TaskAccessView::toType)
            .collect(toList());
    }

    private <T, R> List<R> transform(final List<T> collection, final Function<T, R> transform) {
        return collection.stream().map(transform).collect(toList());
    }

    /**
     * Without script create/edit permission, any allowed type that is a subtype of
     * ResolvableScriptTask is dropped before marking. Every registered type still yields a
     * definition, only with isAllowed false when it is not in the allowed list. Python script
     * types are tested before container types, and anything else becomes a plain TaskDefinition.
     */
    @Timed
    public List<TaskDefinition> getTaskDefinitions() {
        List<Type> allowedTaskTypesForAuthenticatedUser = getAllowedTaskTypesForAuthenticatedUser();

        if (!permissionEnforcer.hasPermission(Permissions.getAuthentication(), XLReleasePermissions.CREATE_EDIT_SCRIPT)) {
            allowedTaskTypesForAuthenticatedUser.removeIf(
                allowedType -> allowedType != null && Type.valueOf(allowedType.toString()).instanceOf(Type.valueOf(ResolvableScriptTask.class)));
        }

        return transform(getAllTaskAccessViews(), taskAccessView -> {
            final Type type = taskAccessView.toType();
            boolean isAllowed = allowedTaskTypesForAuthenticatedUser.stream().anyMatch(allowedType -> allowedType.equals(type));
            if (PythonScriptDefinition.isScriptDefinition(type)) {
                return new PythonScriptDefinition(type, isAllowed);
            } else if (ContainerTaskDefinition.isContainerTaskDefinition(type)) {
                return new ContainerTaskDefinition(type, isAllowed);
            } else {
                return new TaskDefinition(type, isAllowed);
            }
        });
    }

    @Timed
    public void checkIfAuthenticatedUserCanUseTask(Task task) {
        checkIfAuthenticatedUserCanUseTasks(Collections.singletonList(task));
    }

    @Timed
    public void checkIfAuthenticatedUserCanUseTasks(List<Task> tasks) {
        checkIfAuthenticatedUserCanUseTaskTypes(transform(tasks, Task::getTaskType));
    }

    @Timed
    public void checkIfAuthenticatedUserCanUseTaskType(Type taskType) {
        checkIfAuthenticatedUserCanUseTaskTypes(Collections.singletonList(taskType));
    }

    /**
     * Requests made without an authenticated user name pass unchecked. Requested types go into a
     * set, so duplicates collapse, and every allowed type is removed from it; whatever remains is
     * rejected. Example: requesting [A, B, A] with only A allowed leaves {B}. This throws unless B
     * is in ScriptTypes.UNKNOWN_TYPES, because the exception is raised only when some rejected
     * type falls outside that set.
     */
    @Timed
    public void checkIfAuthenticatedUserCanUseTaskTypes(List<Type> taskTypes) {
        if (null == Permissions.getAuthenticatedUserName()) return; // not authenticated
        Set<Type> rejectedTaskTypes = new HashSet<>(taskTypes);
        getAllowedTaskTypesForAuthenticatedUser().forEach(rejectedTaskTypes::remove);
        if (!rejectedTaskTypes.isEmpty() && !ScriptTypes.UNKNOWN_TYPES.containsAll(rejectedTaskTypes)) {
            throw PermissionDeniedException.withMessage(String.format("Task use is not granted to you for types : '%s'.", rejectedTaskTypes.toString()));
        }
    }

    /**
     * Each view becomes a TaskAccess named after its task type and is created or updated
     * individually, so types absent from the list keep their saved records.
     */
    @Timed
    public void updateTaskAccesses(List<TaskAccessView> taskAccessesView) {
        taskAccessesView.stream().
            map((taskAccessView -> new TaskAccess(
                taskAccessView.getTaskType(), taskAccessView.isAllowedToAll(), taskAccessView.getRoles()))).
            toList().
            forEach(configurationService::createOrUpdate);
    }

    /**
     * Same sources and order as getAllTaskAccessViews, without building views or applying saved
     * access.
     */
    public List<Type> getAllTaskTypes() {
        return Stream.of(TaskTypes.getDefaultTaskTypes(), scriptTypes.getPythonScriptTypes(), scriptTypes.getContainerTaskTypes())
            .flatMap(Collection::stream)
            .collect(toList());
    }
}
