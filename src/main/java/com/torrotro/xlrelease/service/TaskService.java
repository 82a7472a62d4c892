/*
 * Coordinates every operation on release tasks: lookup with team and variable decoration,
 * creation, field and variable updates, status transitions, owner and team changes, locking,
 * moving, copying and deletion. Most changing methods run in the same order: load the task, check
 * permissions, status and locks, change the in-memory release graph, save through TaskRepository,
 * then publish an event on the event bus. Status transitions are handed to ExecutionService once
 * the local checks pass. Bulk variants wrap the single-task methods in executeBulkActionSilently,
 * which swallows each item's exception and returns only the ids that succeeded. Copying into
 * another release or folder also builds a markdown comment that lists missing teams, connections
 * and variables and attaches it to the new task.
 */
package com.torrotro.xlrelease.service;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plumbing.serialization.ResolutionContext;
import com.torrotro.xlrelease.api.internal.InternalMetadataDecoratorService;
import com.torrotro.xlrelease.api.internal.ReleaseGlobalAndFolderVariablesDecorator;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.domain.BaseConfiguration;
import com.torrotro.xlrelease.domain.BaseScriptTask;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.ContainerTask;
import com.torrotro.xlrelease.domain.CreateReleaseTask;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.Link;
import com.torrotro.xlrelease.domain.ParallelGroup;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.PreconditionType;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ResolvableScriptTask;
import com.torrotro.xlrelease.domain.ScriptTask;
import com.torrotro.xlrelease.domain.SequentialGroup;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskContainer;
import com.torrotro.xlrelease.domain.TaskGroup;
import com.torrotro.xlrelease.domain.TaskWithPropertiesDefinition;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.UserInputTask;
import com.torrotro.xlrelease.domain.events.TaskCopiedEvent;
import com.torrotro.xlrelease.domain.events.TaskCopiedFromEvent;
import com.torrotro.xlrelease.domain.events.TaskCreatedEvent;
import com.torrotro.xlrelease.domain.events.TaskDeletedEvent;
import com.torrotro.xlrelease.domain.events.TaskDueSoonEvent;
import com.torrotro.xlrelease.domain.events.TaskMovedEvent;
import com.torrotro.xlrelease.domain.events.TaskOverdueEvent;
import com.torrotro.xlrelease.domain.events.TaskStatusLineUpdated;
import com.torrotro.xlrelease.domain.events.TaskUpdatedEvent;
import com.torrotro.xlrelease.domain.events.TasksLockedEvent;
import com.torrotro.xlrelease.domain.events.TasksUnlockedEvent;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.domain.folder.Folder;
import com.torrotro.xlrelease.domain.recover.TaskRecoverOp;
import com.torrotro.xlrelease.domain.runner.RunnerCapabilityValidator;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.domain.tasks.TaskUpdater;
import com.torrotro.xlrelease.domain.variables.ListOfStringValueProviderConfiguration;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.events.XLReleaseOperations;
import com.torrotro.xlrelease.exception.LogFriendlyNotFoundException;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.repository.query.TaskBasicData;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.PermissionContext;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.serialization.json.repository.ResolveOptions;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.utils.CiHelper;
import com.torrotro.xlrelease.utils.MismatchedVariableHolder;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;
import com.torrotro.xlrelease.views.MovementIndexes;

import io.micrometer.core.annotation.Timed;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Its only mutable state is the updater registry, which setTaskUpdaters fills once at injection
 * time. Every other collaborator is assigned in the constructor and never reassigned.
 */
@Service
public class TaskService {

    /**
     * Property name read through getProperty when comparing failure handler script text between
     * the stored task and the incoming update.
     */
    private static final String FAILURE_HANDLER = "failureHandler";
    /**
     * Property name compared together with the precondition type to decide whether precondition
     * script text changed.
     */
    private static final String PRECONDITION = "precondition";

    /**
     * Bullet format for items that have only a name, used for missing team names in the copy
     * report.
     */
    public static final String TASK_COPY_MESSAGE_ITEM_FORMAT_1 = "* %s\n";
    /**
     * Bullet format for items shown with a title and a type, used for missing folder connections
     * in the copy report.
     */
    public static final String TASK_COPY_MESSAGE_ITEM_FORMAT_2 = "* %s (%s) \n";
    /**
     * Separator appended before each titled section of the copy report: missing data, type
     * mismatch, value provider and created variables.
     */
    public static final String TASK_COPY_MESSAGE_DELIMITER = "**---**\n";

    private TaskRepository taskRepository;
    private ExecutionService executionService;
    private ReleaseService releaseService;
    private CommentService commentService;
    private PermissionChecker permissions;
    private TaskAccessService taskAccessService;
    private TaskTypeConversion taskTypeConversionService;
    private TeamService teamService;
    private InternalMetadataDecoratorService decoratorService;
    private CiIdService ciIdService;
    private ArchivingService archivingService;
    private XLReleaseEventBus eventBus;
    private PhaseService phaseService;
    private ConfigurationRepository configurationRepository;
    /**
     * Updaters keyed by the exact task class that each reports. getTaskUpdater falls back to the
     * entry under Task.class, so a subclass with no updater of its own uses that generic one, or
     * gets null when none is registered.
     */
    private Map<Class<? extends Task>, TaskUpdater> taskUpdatersPerType = new HashMap<>();
    private final XlrConfig xlrConfig;
    private FolderService folderService;
    private VariableService variableService;
    private ServerConfiguration serverConfiguration;
    private SharedConfigurationService sharedConfigurationService;
    private List<TaskCopyHandler> taskCopyHandlers;

    /**
     * Plain constructor injection. The taskCopyHandlers list is later run in its list order on
     * every copy into another release or folder.
     */
    @Autowired
    public TaskService(TaskRepository taskRepository, ExecutionService executionService,
            ReleaseService releaseService, CommentService commentService, PermissionChecker permissions,
            TaskAccessService taskAccessService, TaskTypeConversion taskTypeConversionService,
            TeamService teamService, InternalMetadataDecoratorService decoratorService, CiIdService ciIdService,
            ArchivingService archivingService, XLReleaseEventBus eventBus, PhaseService phaseService,
            ConfigurationRepository configurationRepository, XlrConfig xlrConfig, FolderService folderService,
            VariableService variableService, ServerConfiguration serverConfiguration,
            SharedConfigurationService sharedConfigurationService, List<TaskCopyHandler> taskCopyHandlers) {
        this.taskRepository = taskRepository;
        this.executionService = executionService;
        this.releaseService = releaseService;
        this.commentService = commentService;
        this.permissions = permissions;
        this.taskAccessService = taskAccessService;
        this.taskTypeConversionService = taskTypeConversionService;
        this.teamService = teamService;
        this.decoratorService = decoratorService;
        this.ciIdService = ciIdService;
        this.archivingService = archivingService;
        this.eventBus = eventBus;
        this.phaseService = phaseService;
        this.configurationRepository = configurationRepository;
        this.xlrConfig = xlrConfig;
        this.folderService = folderService;
        this.variableService = variableService;
        this.serverConfiguration = serverConfiguration;
        this.sharedConfigurationService = sharedConfigurationService;
        this.taskCopyHandlers = taskCopyHandlers;
    }

    /**
     * Called by Spring after construction to fill taskUpdatersPerType. If two updaters report the
     * same task class, an IllegalStateException is thrown and the bean fails to start, so each
     * class has at most one updater. Keys are exact classes, so registering an updater for a
     * parent class does not cover its subclasses.
     */
    @Autowired
    public void setTaskUpdaters(final List<? extends TaskUpdater> taskUpdaters) {
        taskUpdaters.forEach(updater -> {
            Class<? extends Task> taskType = updater.getTaskClass();
            if (taskUpdatersPerType.containsKey(taskType)) {
                throw new IllegalStateException(String.format(
                        "Two updaters are registered for the same task type %s: %s and %s",
                        taskType, taskUpdatersPerType.get(taskType), updater));
            }
            taskUpdatersPerType.put(taskType, updater);
        });
    }

    /**
     * Returns the repository object as stored, without effective teams or global and folder
     * variables on its release. Used where only raw task fields matter, such as
     * updateTaskVariables.
     */
    @Timed
    public Task getTaskWithoutDecoration(String taskId) {
        return taskRepository.findById(taskId);
    }

    /**
     * Shortcut for the overload below with WITH_DECORATORS. The result is cast unchecked to T, so
     * asking for the wrong subtype fails with ClassCastException at the caller's assignment.
     */
    @Timed
    public <T extends Task> T findById(String taskId) {
        return findById(taskId, ResolveOptions.WITH_DECORATORS());
    }

    /**
     * After loading, the task's release is decorated in place with its effective teams and with
     * the global and folder variables. Both decorations mutate the release object reachable
     * through task.getRelease(), which later permission checks and variable scans read.
     */
    @Timed
    public <T extends Task> T findById(String taskId, ResolveOptions resolveOptions) {
        T task = taskRepository.findById(taskId, resolveOptions);
        teamService.decorateWithEffectiveTeams(task.getRelease());
        decoratorService.decorate(task.getRelease(), Collections.singletonList(ReleaseGlobalAndFolderVariablesDecorator.GLOBAL_AND_FOLDER_VARIABLES()));
        return task;
    }

    /**
     * Each id is loaded separately with the decorating findById. The first id that fails stops the
     * stream, so either every task is returned or an exception propagates.
     */
    @Timed
    public List<Task> findById(List<String> taskIds) {
        return taskIds.stream().<Task>map(this::findById).collect(Collectors.toList());
    }

    /**
     * Resolves each id from the live repository or the archive, in input order. Any unknown id
     * throws and aborts the whole list.
     */
    @Timed
    public List<Task> findByIdIncludingArchived(List<String> taskIds) {
        return taskIds.stream().map(this::findByIdIncludingArchived).collect(Collectors.toList());
    }

    /**
     * An empty list returns at once without a repository call. Otherwise only basic data is
     * fetched, which keeps polling light.
     */
    @Timed
    public List<TaskBasicData> findTasksForPolling(List<String> taskIds) {
        if (taskIds.isEmpty()) {
            return Collections.emptyList();
        }
        return taskRepository.findTasksBasicData(taskIds);
    }

    @Timed
    public Task findByIdIncludingArchived(String taskId) {
        return findByIdIncludingArchived(taskId, ResolveOptions.WITH_DECORATORS());
    }

    /**
     * The live repository is checked first and the archive second. resolveOptions applies only to
     * live tasks. Archived tasks get the global and folder variable decoration but not the
     * effective team decoration. If neither store holds the id, LogFriendlyNotFoundException is
     * thrown.
     */
    @Timed
    public Task findByIdIncludingArchived(String taskId, ResolveOptions resolveOptions) {
        if (exists(taskId)) {
            return findById(taskId, resolveOptions);
        } else if (archivingService.exists(taskId)) {
            Task task = archivingService.getTask(taskId);
            decoratorService.decorate(task.getRelease(), Collections.singletonList(ReleaseGlobalAndFolderVariablesDecorator.GLOBAL_AND_FOLDER_VARIABLES()));
            return task;
        } else {
            throw new LogFriendlyNotFoundException(String.format("Task [%s] does not exist in the repository or archive", taskId));
        }
    }

    /**
     * Generates a fresh task id under the given container id, so the new id carries its parent's
     * path. Folder and release ids are later derived from that path.
     */
    @Timed
    public String getUniqueId(String parent) {
        return ciIdService.getUniqueId(Type.valueOf(Task.class), parent);
    }

    @Timed
    public boolean exists(String taskId) {
        return taskRepository.exists(taskId);
    }

    @Timed
    public Task create(String containerId, Task task) {
        return create(containerId, task, null);
    }

    /**
     * Resolves the container first, which may be a phase or a task group. Passing a null generated
     * id makes addTaskToContainer assign one. Password properties are checked because the task
     * comes from a caller.
     */
    @Timed
    public Task create(String containerId, Task task, Integer position) {
        TaskContainer container = findContainerById(containerId);
        return createTask(container, null, task, position, true);
    }

    /**
     * Used when the caller already holds the container and may have chosen an id. The id is not
     * applied here: a non-null value only stops addTaskToContainer from generating one, so the
     * task must already carry it. Password checking is off on this path.
     */
    @Timed
    public Task create(TaskContainer taskContainer, @Nullable String generatedTaskId, Task task, Integer position) {
        return createTask(taskContainer, generatedTaskId, task, position, false);
    }

    /**
     * Each sensitive field that differs between old and new needs its own permission: owner, team,
     * blackout delay, failure handler and precondition. Only changed fields are checked, so an
     * update that leaves them alone needs no extra rights. After that the task must be updatable,
     * and its scheduled start date may only move while it is planned or pending.
     */
    private void checkAreTaskPropertiesUpdatable(Task oldTask, Task newTask) {
        PermissionContext pc = permissions.context();
        if (newTask.ownerHasBeenReassigned(oldTask)) {
            pc.checkReassignTaskToUser(oldTask.getId(), newTask.getOwner());
        }

        if (newTask.teamHasBeenReassigned(oldTask)) {
            pc.checkReassignTaskPermission(oldTask.getRelease().getId());
        }

        if (newTask.delayDuringBlackoutHasChanged(oldTask)) {
            pc.checkEditBlackoutPermission(oldTask.getRelease().getId());
        }

        if (newTask.failureHandlerHasChanged(oldTask)) {
            pc.checkEditFailureHandlerPermission(oldTask.getRelease().getId());
        }

        if (newTask.preconditionHasChanged(oldTask)) {
            pc.checkEditPreconditionPermission(oldTask.getRelease().getId());
        }

        checkTaskIsUpdatable(oldTask);
        Preconditions.checkArgument(isScheduledStartDateUpdatable(oldTask, newTask), "Can't update scheduled start date of task '%s' that is neither planned or pending", oldTask.getTitle());
    }

    /**
     * Default update used by callers that pass no directives. Both release and template task
     * directives are allowed, and lock checks are enforced.
     */
    public Task updateTaskWith(String taskId, Task updated) {
        return updateTaskWith(taskId, updated, Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                TaskUpdateDirective.UPDATE_RELEASE_TASK, TaskUpdateDirective.UPDATE_TEMPLATE_TASK))), false);
    }

    /**
     * Validates, finds the per-class updater, applies the changes to the loaded task, saves it,
     * then publishes events. The returned task is reloaded, so the caller gets a freshly decorated
     * instance rather than the mutated one.
     */
    @Timed
    public Task updateTaskWith(String taskId, Task updated, Set<TaskUpdateDirective> updateDirectives, boolean overrideLock) {

        // Cheap argument checks run before any load, so a missing flag status or a blank title
        // fails without touching the repository.
        Preconditions.checkArgument(updated.getFlagStatus() != null, "Flag status is required.");
        Preconditions.checkArgument(Strings.isNotBlank(updated.getTitle()), "Task title is required.");

        taskAccessService.checkIfAuthenticatedUserCanUseTask(updated);

        Task task = findById(taskId);

        // Passing both original and updated selects the editing branch of the script permission
        // check, which compares script, precondition and failure handler text.
        createEditScriptPermissionCheck(task, updated, null);

        // Tasks of an unknown type cannot be updated. The custom script branch only applies when a
        // python script is attached, so a CustomScriptTask without one is never tested for the
        // unknown type here.
        if (task instanceof CustomScriptTask && ((CustomScriptTask) task).getPythonScript() != null) {
            Preconditions.checkArgument(!((CustomScriptTask) task).isUnknown(), String.format("You can not update '%s' task", CustomScriptTask.UNKNOWN_TYPE));
        } else if (task instanceof ContainerTask) {
            Preconditions.checkArgument(!((ContainerTask) task).isUnknown(), String.format("You can not update '%s' task", Task.UNKNOWN_TASK_TYPE));
        }

        checkAreTaskPropertiesUpdatable(task, updated);
        validateContainerTaskCapabilitiesOnUpdate(task, updated);

        // Falls back to the Task.class updater. If none is registered either, the precondition
        // below fails with the task type in the message.
        TaskUpdater taskUpdater = getTaskUpdater(task.getClass());

        Preconditions.checkArgument(null != taskUpdater,
                "Cannot update task because there is no updater defined for task type '%s'",
                task.getType().toString());

        // Every configuration referenced by the incoming task must be global or belong to a folder
        // whose id prefixes the release id, as isGlobalOrAncestor checks.
        checkIfConfigurationIsInherited(task.getRelease(), CiHelper.getExternalReferences(updated));

        // Deep copy taken before the updater changes the task. It feeds the lock check and
        // TaskUpdatedEvent, which both need the state before the change.
        Task original = CiCloneHelper.cloneCi(task);

        Changes changes = taskUpdater.update(task, updated, updateDirectives);
        // The updater may have introduced variable references, so any new release variables are
        // built before saving.
        VariablePersistenceHelper.scanAndBuildNewVariables(task.getRelease(), task, ciIdService);

        Release release = task.getRelease();
        // The task's flag can change the release's aggregate flag, so the release flag is
        // recomputed and saved together with the task.
        release.updateRealFlagStatus();

        // The lock check compares original and changed copies after the change but before saving.
        // A violation throws before anything is written. overrideLock lets internal callers skip
        // it.
        if (!overrideLock) {
            LockedTaskOperationChecks.checkTaskUpdate(original, task);
        }
        // Task and release flag are written in one repository call. TaskUpdatedEvent is published
        // before the updater's own operation events.
        taskRepository.updateTaskAndReleaseFlagStatus(task, release);
        eventBus.publish(new TaskUpdatedEvent(original, task));
        XLReleaseOperations.publishEvents(changes.getOperations(), eventBus);
        return findById(original.getId());
    }

    /**
     * Changes only the values of variables that already belong to a UserInputTask. The update is
     * built on a clone with the new values and passed through the same updater, save and event
     * steps as a normal update. Lock checks always run here because there is no override
     * parameter.
     */
    public Task updateTaskVariables(String taskId, List<Variable> variables, DateTime modifiedAt, Set<TaskUpdateDirective> updateDirectives) {
        Task task = getTaskWithoutDecoration(taskId);

        // Checked through the type system before the casts below, so a non-input task fails with
        // an argument error instead of a ClassCastException.
        Preconditions.checkArgument(task.getTaskType().instanceOf(Type.valueOf(UserInputTask.class)), "Can only add update variables to UserInputTask, not a " + task.getType().toString());
        taskAccessService.checkIfAuthenticatedUserCanUseTask(task);
        checkTaskIsUpdatable(task);

        Release release = task.getRelease();

        for (Variable variable: variables) {
            // Membership is tested with the variables' equality, so each submitted variable must
            // match one already on the task. Each also needs edit permission on that release and
            // task.
            Preconditions.checkArgument(((UserInputTask) task).getVariables().contains(variable), String.format("The variable [%s] does not belong to this task", variable.getKey()));
            permissions.checkEditVariable(release, task, variable);
        }

        // Two independent clones: original stays untouched for the lock check and the event, while
        // updated receives the new variable values and becomes the updater's input.
        UserInputTask original = CiCloneHelper.cloneCi((UserInputTask) task);
        UserInputTask updated = CiCloneHelper.cloneCi((UserInputTask) task);
        // With concurrent-modification verification requested, the updated copy carries the
        // caller's modifiedAt instead of the stored one. Creator, creation time and traceability
        // id are copied from the stored task, and the modifier field is null.
        if (updateDirectives.contains(TaskUpdateDirective.UPDATE_VERIFY_CONCURRENT_MODIFICATION)) {
            updated.set$ciAttributes(
                    new CiAttributes(
                            task.get$ciAttributes().getCreatedBy(),
                            task.get$ciAttributes().getCreatedAt(),
                            null,
                            modifiedAt,
                            task.get$ciAttributes().getScmTraceabilityDataId()
                    )
            );
        }

        // Replacing by id means each updated variable is removed and re-added at the end of the
        // list. For example, variables [a,b,c] with b updated become [a,c,b] in the clone.
        for (Variable variable: variables) {
            updated.removeVariable(variable.getId());
            updated.getVariables().add(variable);
        }

        TaskUpdater taskUpdater = getTaskUpdater(task.getClass());

        Preconditions.checkArgument(null != taskUpdater,
                "Cannot update task because there is no updater defined for task type '%s'",
                task.getType().toString());

        Changes changes = taskUpdater.update(task, updated, updateDirectives);
        VariablePersistenceHelper.scanAndBuildNewVariables(task.getRelease(), task, ciIdService);


        LockedTaskOperationChecks.checkTaskUpdate(original, task);
        taskRepository.updateTaskAndReleaseFlagStatus(task, release);
        eventBus.publish(new TaskUpdatedEvent(original, task));
        XLReleaseOperations.publishEvents(changes.getOperations(), eventBus);
        return task;
    }

    /**
     * The status line event is published before the repository write. Listeners may see the new
     * line slightly ahead of its storage.
     */
    @Timed
    public void setStatusLine(String taskId, String statusLine) {
        eventBus.publish(new TaskStatusLineUpdated(taskId, statusLine));
        taskRepository.updateTaskStatusLine(taskId, statusLine);
    }

    /**
     * Loads without decoration, then checks the lock rules for type changes and the user's access
     * to the task. Only the target type is passed to the script permission check, so converting
     * into any ResolvableScriptTask type needs the script permission.
     */
    @Timed
    public Task changeTaskType(String taskId, Type newTaskType) {

        Task task = taskRepository.findById(taskId);

        LockedTaskOperationChecks.checkTaskTypeChange(task);

        taskAccessService.checkIfAuthenticatedUserCanUseTask(task);
        createEditScriptPermissionCheck(null, null, newTaskType);

        return taskTypeConversionService.changeActiveTaskType(task, newTaskType);
    }

    /**
     * A planned task is completed in advance, which requires an active release and a non-automated
     * task with an owner or team. Any other task must be in progress, or a failing gate, with the
     * same owner or team rule. The task is reloaded afterwards to show the new status.
     */
    @Timed
    public Task completeTask(String taskId, String commentText) {
        Task task = findById(taskId);
        Release release = task.getRelease();
        if (task.isPlanned()) {
            checkIsStatusCompletableInAdvance(task);
            executionService.markTaskAsDone(release, TaskStatus.COMPLETED_IN_ADVANCE, taskId, commentText, User.AUTHENTICATED_USER);
        } else {
            checkIsStatusUpdatable(task, "complete");
            executionService.markTaskAsDone(release, TaskStatus.COMPLETED, taskId, commentText, User.AUTHENTICATED_USER);
        }
        return findById(taskId);
    }

    /**
     * Returns only the ids that completed without an exception. A failing id is dropped silently
     * and the rest still run.
     */
    @Timed
    public List<String> completeTasks(List<String> taskIds, String commentText) {
        return executeBulkActionSilently(taskIds, taskId -> completeTask(taskId, commentText));
    }

    /**
     * The lock check runs before the branch, and the non-planned branch repeats it inside
     * checkIsTaskSkippable on a fresh load. A comment is mandatory only for skipping a started
     * task. Skipping in advance accepts an empty comment.
     */
    @Timed
    public Task skipTask(String taskId, String commentText, User user) {
        Task task = findById(taskId);

        LockedTaskOperationChecks.checkSkipTask(task);

        Release release = task.getRelease();
        if (task.isPlanned()) {
            checkIsTaskSkippableInAdvance(task);
            executionService.markTaskAsDone(release, TaskStatus.SKIPPED_IN_ADVANCE, taskId, commentText, user);
        } else {
            checkIsTaskSkippable(findById(taskId));
            Preconditions.checkArgument(!com.google.common.base.Strings.isNullOrEmpty(commentText), "Comment is mandatory when skipping a task.");
            executionService.markTaskAsDone(release, TaskStatus.SKIPPED, taskId, commentText, user);
        }
        return findById(taskId);
    }

    @Timed
    public List<String> skipTasks(List<String> taskIds, String commentText, User user) {
        // Ids are processed in reverse, and the returned successes keep that order. For example,
        // [a,b,c] runs c, then b, then a, and returns [c,b,a] when all succeed.
        return executeBulkActionSilently(Lists.reverse(taskIds), taskId -> skipTask(taskId, commentText, user));
    }

    /**
     * The comment is checked before any load. Script and custom script tasks are refused because
     * they can only be aborted. The returned object is the instance passed to ExecutionService,
     * not a reload.
     */
    @Timed
    public Task failTask(String taskId, String commentText) {
        Preconditions.checkArgument(!com.google.common.base.Strings.isNullOrEmpty(commentText), "Comment is mandatory when failing a task.");

        Task task = findById(taskId);

        Preconditions.checkArgument(!isScriptOrCustomScriptTask(task), "Script tasks can't be failed, they can be aborted");
        checkIsStatusUpdatable(task, "fail");
        executionService.fail(task, commentText, User.AUTHENTICATED_USER);
        return task;
    }

    @Timed
    public List<String> failTasks(List<String> taskIds, String commentText) {
        return executeBulkActionSilently(taskIds, taskId -> failTask(taskId, commentText));
    }

    /**
     * Requires a comment. checkCanTaskBeAborted decides by status and task kind whether abort is
     * allowed, and the task is reloaded after ExecutionService has run.
     */
    @Timed
    public Task abortTask(String taskId, String commentText) {
        Preconditions.checkArgument(!com.google.common.base.Strings.isNullOrEmpty(commentText), "Comment is mandatory when aborting a task.");

        Task task = findById(taskId);
        checkCanTaskBeAborted(task);
        executionService.abortTask(task, commentText);
        return findById(taskId);
    }

    @Timed
    public List<String> abortTasks(List<String> taskIds, String commentText) {
        return executeBulkActionSilently(taskIds, taskId -> abortTask(taskId, commentText));
    }

    @Timed
    public List<String> reopenTasks(List<String> taskIds, String commentText) {
        return executeBulkActionSilently(taskIds, taskId -> reopenTask(taskId, commentText));
    }

    /**
     * Only tasks done in advance in an active release can be reopened. The comment is required,
     * and the task is reloaded after ExecutionService handles the transition.
     */
    @Timed
    public Task reopenTask(String taskId, String commentText) {
        Preconditions.checkArgument(!com.google.common.base.Strings.isNullOrEmpty(commentText), "Comment is mandatory when starting a pending task.");

        Task task = findById(taskId);
        checkCanTaskBeReopen(task);
        executionService.reopenTask(task, commentText);
        return findById(taskId);
    }

    /**
     * The task must be failed, or running its failure handler, and be automated or have an owner
     * or team. The returned instance is the one loaded before the retry.
     */
    @Timed
    public Task retryTask(String taskId, String commentText) {
        Preconditions.checkArgument(!com.google.common.base.Strings.isNullOrEmpty(commentText), "Comment is mandatory when retrying a task.");

        Task task = findById(taskId);

        checkCanTaskBeRetried(task);

        executionService.retry(task, commentText);
        return task;
    }

    @Timed
    public List<String> retryTasks(List<String> taskIds, String commentText) {
        return executeBulkActionSilently(taskIds, taskId -> retryTask(taskId, commentText));
    }

    /**
     * Only the comment is validated here. Any status rule for starting a pending task is left to
     * ExecutionService.startPendingTask.
     */
    @Timed
    public Task startPendingTask(String taskId, String commentText) {
        Preconditions.checkArgument(!com.google.common.base.Strings.isNullOrEmpty(commentText), "Comment is mandatory when starting a pending task.");
        final Task task = findById(taskId);

        executionService.startPendingTask(taskId, task.getRelease(), commentText, User.AUTHENTICATED_USER);
        return findById(taskId);
    }

    @Timed
    public Task startWithInput(String taskId, List<Variable> variables) {
        return executionService.startWithInput(taskId, variables);
    }

    /**
     * Live tasks get their comments from CommentService. Archived tasks return the comments stored
     * in the archived task. Ids in neither store throw LogFriendlyNotFoundException.
     */
    @Timed
    public List<Comment> getCommentsOfTask(String taskId) {
        if (exists(taskId)) {
            return commentService.findByTask(taskId);
        } else if (archivingService.exists(taskId)) {
            return archivingService.getTask(taskId).getComments();
        } else {
            throw new LogFriendlyNotFoundException(String.format("Task [%s] does not exist in the repository or archive", taskId));
        }
    }

    /**
     * Null and empty text are rejected. A blank string with spaces passes, since only
     * null-or-empty is tested.
     */
    @Timed
    public Comment addComment(String taskId, String commentText) {
        Preconditions.checkArgument(!com.google.common.base.Strings.isNullOrEmpty(commentText), "A commentText is required.");
        return commentService.create(taskId, commentText, User.AUTHENTICATED_USER, true);
    }

    /**
     * The filtered list is copied into a new ArrayList before it is returned.
     */
    @Timed
    public List<String> addComments(List<String> taskIds, String commentText) {
        return new ArrayList<>(executeBulkActionSilently(taskIds, taskId -> addComment(taskId, commentText)));
    }

    @Timed
    public void applyNewTeam(final String newTeam, final Task task) {
        applyNewTeam(newTeam, task, true);
    }

    /**
     * Workflows have no teams, so they are rejected first. The lock check runs only when the
     * caller asks for it and lock task assignment is disabled in configuration. Nothing happens
     * when the team is unchanged. The comparison is null-safe, so a null newTeam clears an
     * existing team.
     */
    @Timed
    public void applyNewTeam(final String newTeam, final Task task, final boolean doTaskLockOperationCheck) {
        Preconditions.checkArgument(!task.getRelease().isWorkflow(),"Workflow does not support Teams functionality.");

        if(doTaskLockOperationCheck && xlrConfig.isLockTaskAssignmentDisabled()) {
            LockedTaskOperationChecks.checkUpdateTeams(task);
        }
        final String previousTeam = task.getTeam();
        if (!com.google.common.base.Objects.equal(newTeam, previousTeam)) {
            checkTaskIsUpdatable(task);
            // The whole release is cloned and the task picked from the clone, so the original in
            // the event keeps its release context instead of sharing the mutated release.
            Task original = CiCloneHelper.cloneCi(task.getRelease()).getTask(task.getId());
            task.setTeam(newTeam);
            VariablePersistenceHelper.scanAndBuildNewVariables(task.getRelease(), task, ciIdService);
            taskRepository.update(task);
            eventBus.publish(new TaskUpdatedEvent(original, task));
        }
   }

    /**
     * Loads without decoration, then refuses workflow tasks, whose owner follows the workflow
     * owner. The lock check runs only when lock task assignment is disabled in configuration.
     * applyNewOwner does nothing when the owner is unchanged.
     */
    @Timed
    public Task reassignToOwner(String taskId, String newOwner) {
        Task task = taskRepository.findById(taskId);

        Preconditions.checkArgument(!task.getRelease().isWorkflow(),"Workflow task owner changes are only allowed through Workflow owner modifications.");

        if(xlrConfig.isLockTaskAssignmentDisabled()) {
           LockedTaskOperationChecks.checkUpdateOwner(task, newOwner, permissions);
        }
        applyNewOwner(newOwner, task);
        return task;
    }

    /**
     * Each task first gets the new team, then the new owner, with two separate saves. If the owner
     * step throws after the team was saved, the id is missing from the result even though its team
     * changed.
     */
    @Timed
    public List<String> reassignTasks(List<String> taskIds, String newTeam, String newOwner) {
        return executeBulkActionSilently(taskIds, taskId -> {
            final Task task = taskRepository.findById(taskId);

            Preconditions.checkArgument(!task.getRelease().isWorkflow(),"Workflow does not support a task owner or team reassignment.");

            applyNewTeam(newTeam, task);
            reassignToOwner(taskId, newOwner);
            return null;
        });
    }

    /**
     * Deletes each id independently and returns those that were removed without an exception.
     */
    @Timed
    public List<String> deleteTasks(List<String> taskIds) {
        return executeBulkActionSilently(taskIds, taskId -> {
            delete(taskId);
            return null;
        });
    }

    /**
     * Only planned tasks can be deleted. The task is removed from the in-memory release, the
     * release flag is recomputed, and parallel group links that involve the task are removed. The
     * repository delete and TaskDeletedEvent follow.
     */
    @Timed
    public void delete(String taskId) {
        Task task = findById(taskId);
        Preconditions.checkArgument(task.isPlanned(), "Only planned tasks can be deleted. Task '%s' is %s.", task.getTitle(), task.getStatus());

        LockedTaskOperationChecks.checkDeleteTask(task);

        Release release = task.getRelease();
        release.deleteTask(task);
        release.updateRealFlagStatus();
        clearLinks(task.getContainer(), task);
        taskRepository.delete(task);
        eventBus.publish(new TaskDeletedEvent(task));
    }

    /**
     * Ids must be non-empty. The position is capped at the container size here, while
     * validateTaskCopy rejects negatives, so a container with 3 tasks accepts positions 0 to 3,
     * and 3 appends.
     */
    @Timed
    public Task copyTask(String taskToCopyId, String targetContainerId, int targetPosition) {
        Preconditions.checkArgument(StringUtils.isNotEmpty(taskToCopyId), "Id of task to copy must be provided");
        Preconditions.checkArgument(StringUtils.isNotEmpty(targetContainerId), "Target container id must be provided");

        Task taskToCopy = findById(taskToCopyId);
        TaskContainer taskContainer = findContainerById(targetContainerId);

        Preconditions.checkArgument(targetPosition <= taskContainer.getTasks().size(), "Target position must be between 0 and %s.", taskContainer.getTasks().size());

        return copyTask(taskToCopy, taskContainer, targetPosition);
    }

    /**
     * Publishes an overdue event for each id and marks it notified, then saves all of them in one
     * batch.
     */
    @Timed
    public void notifyOverdueTasks(Release release, List<String> taskIds) {
        forReleaseTasks(release, taskIds, this::sendOverdue);
    }

    private void sendOverdue(Task task) {
        eventBus.publish(new TaskOverdueEvent(task));
        task.setOverdueNotified(true);
    }

    @Timed
    public void notifyTasksDueSoon(Release release, List<String> taskIds) {
        forReleaseTasks(release, taskIds, this::sendDueSoon);
    }

    /**
     * Tasks are taken from the given release object, not reloaded. The operation runs on each in
     * list order before a single updateTasks call saves the notification flags.
     */
    private void forReleaseTasks(Release release, List<String> taskIds, Consumer<Task> taskOperation) {
        Task[] tasks = taskIds.stream().map(taskId -> {
            Task task = release.getTask(taskId);
            taskOperation.accept(task);
            return task;
        }).toArray(Task[]::new);

        taskRepository.updateTasks(tasks);
    }

    private void sendDueSoon(Task task) {
        eventBus.publish(new TaskDueSoonEvent(task));
        task.setDueSoonNotified(true);
    }

    /**
     * Places the copy directly after the original. For example, an original at index 2 yields
     * position 3. indexOf uses equality, so a task not found (-1) would place the copy at 0.
     */
    @Timed
    public Task duplicateTask(String originTaskId) {
        Task taskToCopy = findById(originTaskId);
        TaskContainer container = taskToCopy.getContainer();

        int targetPosition = container.getTasks().indexOf(taskToCopy) + 1;

        return copyTask(taskToCopy, container, targetPosition);
    }

    /**
     * Same container id takes the in-place reorder path. Different ids go through the
     * cross-container move, which gives the task a new id.
     */
    @Timed
    public Task moveTask(MovementIndexes movementIndexes) {
        if (isTaskMovedWithinSameContainer(movementIndexes)) {
            return moveTaskWithinContainer(movementIndexes.getOriginContainerId(), movementIndexes.getOriginIndex(), movementIndexes.getTargetIndex());
        } else {
            return moveTaskBetweenContainers(movementIndexes.getOriginContainerId(),
                movementIndexes.getOriginIndex(), movementIndexes.getTargetContainerId(), movementIndexes.getTargetIndex());
        }
    }

    @Timed
    public String getTitle(String id) {
        return taskRepository.getTitle(id);
    }

    @Timed
    public String getType(String id) {
        return taskRepository.getType(id);
    }

    @Timed
    public Task lockTask(String id) {
        return setLock(id, true);
    }

    @Timed
    public Task unlockTask(String id) {
        return setLock(id, false);
    }

    @Timed
    public Set<String> getAllTags(int limitNumber) {
        return taskRepository.getAllTags(limitNumber);
    }

    @Timed
    public TaskStatus getStatus(String taskId) {
        return taskRepository.getStatus(taskId);
    }

    @Timed
    public Map<String, TaskStatus> getTaskStatuses(String releaseId) {
        return taskRepository.getTaskStatuses(releaseId);
    }

    /**
     * Returns false when the task has no team or the team name does not resolve to a team in the
     * release. The NoSuchElementException from orElseThrow is turned into false.
     */
    @Timed
    public Boolean isUserInTeam(String taskId, String userName) {
        final Task task = findById(taskId);
        final Release release = task.getRelease();

        if (task.hasTeam()) {
            try {
                Team team = teamService.findTeamByName(release.getId(), task.getTeam()).orElseThrow();
                return team.hasMember(userName);
            } catch (NoSuchElementException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Only the loaded task must be updatable. Every task from getAllTasks whose lock flag differs
     * is flipped, saved and collected, so tasks already in the wanted state are neither written
     * nor listed in the event. The release properties are then saved and one locked or unlocked
     * event is published.
     */
    private Task setLock(final String id, final boolean lock){
        final Task task = taskRepository.findById(id);
        checkTaskIsUpdatable(task);

        List<Task> updatedTasks = new ArrayList<>();

        task.getAllTasks().stream().filter(t -> t.isLocked() != lock).forEach(t -> {
            t.setLocked(lock);
            taskRepository.updateTaskProperties(t);
            updatedTasks.add(t);
        });

        releaseService.updateReleaseProperties(null, task.getRelease());

        final String releaseId = task.getRelease().getId();
        XLReleaseEvent event = lock ? new TasksLockedEvent(releaseId, updatedTasks) : new TasksUnlockedEvent(releaseId, updatedTasks);
        eventBus.publish(event);

        return task;
    }

    /**
     * Owners are compared case-insensitively, so "Alice" to "alice" is a no-op. On a real change
     * the overdue and due-soon flags are reset, so the notification paths treat the task as not
     * yet notified for the new owner.
     */
    private void applyNewOwner(final String newOwner, final Task task) {
        final String previousOwner = task.getOwner();
        if (!StringUtils.equalsIgnoreCase(newOwner, previousOwner)) {
            checkTaskIsUpdatable(task);
            Task original = CiCloneHelper.cloneCi(task.getRelease()).getTask(task.getId());
            task.setOwner(newOwner);
            task.setOverdueNotified(false);
            task.setDueSoonNotified(false);
            VariablePersistenceHelper.scanAndBuildNewVariables(task.getRelease(), task, ciIdService);
            taskRepository.update(task);
            eventBus.publish(new TaskUpdatedEvent(original, task));
        }
    }

    /**
     * The target task is whatever sits at targetIndex before removal. It must be movable too,
     * along with the moved task and the container. For tasks [A,B,C], moving 0 to 2 checks C,
     * removes A to get [B,C], and inserts it at 2 to give [B,C,A]. The cast assumes the container
     * is a PlanItem.
     */
    private Task moveTaskWithinContainer(String containerId, Integer originIndex, Integer targetIndex) {
        TaskContainer taskContainer = findContainerById(containerId);
        List<Task> tasks = taskContainer.getTasks();
        Task taskToMove = tasks.get(originIndex);
        Task targetTask = getTaskFromContainer(taskContainer, targetIndex);

        Preconditions.checkArgument(((PlanItem) taskContainer).isUpdatable() && areAllTasksMovable(taskToMove, targetTask), "Only planned and completed in advance tasks can be moved");
        LockedTaskOperationChecks.checkMoveTask(taskToMove, taskContainer, taskContainer);

        tasks.remove(taskToMove);
        tasks.add(targetIndex, taskToMove);
        // Inside one container the task keeps its id, so the same object is passed as both old and
        // new.
        Task savedTask = taskRepository.moveTask(taskToMove, taskToMove, taskContainer, taskContainer);
        eventBus.publish(new TaskMovedEvent(savedTask, originIndex, targetIndex, taskToMove.getId(), containerId, containerId));
        return savedTask;
    }

    private boolean isTaskMovedWithinSameContainer(MovementIndexes movementIndexes) {
        return movementIndexes.getOriginContainerId().equals(movementIndexes.getTargetContainerId());
    }

    /**
     * Both containers are looked up in the release derived from the origin id, so this path
     * assumes both belong to that release. The task is cloned under a new id generated from the
     * target container, and the original is removed from the origin.
     */
    private Task moveTaskBetweenContainers(String originContainerId, Integer originIndex, String targetContainerId,
        Integer targetIndex) {
        Release release = releaseService.findById(Ids.releaseIdFrom(originContainerId));
        TaskContainer originContainer = getTaskContainer(release, originContainerId);
        TaskContainer targetContainer = getTaskContainer(release, targetContainerId);
        List<Task> originContainerTasks = originContainer.getTasks();
        Task taskToMove = originContainerTasks.get(originIndex);

        Task targetTask = getTaskFromContainer(targetContainer, targetIndex);
        Preconditions.checkArgument(areAllTasksMovable(taskToMove, targetTask)
                && ((PlanItem) originContainer).isUpdatable() && ((PlanItem) targetContainer).isUpdatable(), "Only planned and completed in advance tasks can be moved");

        LockedTaskOperationChecks.checkMoveTask(taskToMove, originContainer, targetContainer);

        String newId = getUniqueId(targetContainer.getId());
        // Parallel group links that involve the task are dropped before it leaves the group, so no
        // link keeps pointing at the old id.
        clearLinks(originContainer, taskToMove);

        Task movedTask = CiCloneHelper.cloneCi(taskToMove);
        // Rewrites the clone's id, and with it the ids it contains, to the new prefix under the
        // target container.
        CiHelper.rewriteWithNewId(movedTask, newId);

        originContainer.getTasks().remove(taskToMove);
        targetContainer.addTask(movedTask, targetIndex);
        movedTask.setContainer(targetContainer);
        Task savedTask = taskRepository.moveTask(taskToMove, movedTask, originContainer, targetContainer);
        eventBus.publish(new TaskMovedEvent(savedTask, originIndex, targetIndex, taskToMove.getId(), originContainerId, targetContainerId));
        return savedTask;
    }

    /**
     * Returns null when the index is at or past the end, for example when appending at size 3 to
     * three tasks, so there is no neighbour to check.
     */
    private Task getTaskFromContainer(TaskContainer taskContainer, Integer index) {
        List<Task> containerTasks = taskContainer.getTasks();
        if (containerTasks.size() > index) {
            return containerTasks.get(index);
        } else {
            return null;
        }
    }

    /**
     * Null entries, such as an absent target task, are ignored. The rest must all be movable, and
     * no tasks at all counts as movable.
     */
    private boolean areAllTasksMovable(final Task... tasks) {
        return Arrays.stream(tasks)
                .filter(java.util.Objects::nonNull)
                .allMatch(Task::isMovable);
    }

    /**
     * Only acts when the origin is a parallel group. It rebuilds the link set without every link
     * that getLinksOf returns for the task.
     */
    private void clearLinks(TaskContainer originContainer, Task task) {
        //remove links that were connected with moved task only
        if (originContainer instanceof ParallelGroup) {
            Set<Link> allLinks = ((ParallelGroup) task.getContainer()).getLinks();
            Set<Link> links = allLinks.stream().filter(l -> !((ParallelGroup) task.getContainer()).getLinksOf(task).contains(l)).collect(Collectors.toSet());
            ((ParallelGroup) task.getContainer()).setLinks(links);
        }
    }

    /**
     * Phase ids resolve to phases. Any other id is looked up as a task and cast to TaskContainer,
     * so a task that is not a container raises ClassCastException here.
     */
    private TaskContainer getTaskContainer(Release release, String containerId) {
        if (Ids.isPhaseId(containerId)) {
            return release.getPhase(containerId);
        } else {
            return (TaskContainer) release.getTask(containerId);
        }
    }

    /**
     * After validation the target release is loaded. The copy path depends on whether the source
     * lives in another release or folder than the target container.
     */
    private Task copyTask(final Task taskToCopy, final TaskContainer taskContainer, final int targetPosition) {
        validateTaskCopy(taskToCopy, taskContainer, targetPosition);

        String targetFolderId = Ids.findFolderId(taskContainer.getId());
        String targetReleaseId = Ids.releaseIdFrom(taskContainer.getId());
        Release targetRelease = releaseService.findById(targetReleaseId);

        Task newTask;
        if (isDifferentContainer(taskToCopy, targetReleaseId, targetFolderId)) {
            newTask = copyTaskBetweenContainers(taskToCopy, targetRelease, taskContainer, targetPosition);
        } else {
            newTask = copyTaskInsideContainer(taskToCopy, targetRelease, taskContainer, targetPosition);
        }

        return newTask;
    }

    /**
     * Enforces the copy lock rules, refuses parallel groups already in progress, and accepts only
     * sources that are updatable or done in advance. Negative positions are rejected here, while
     * the upper bound is checked by the caller.
     */
    private void validateTaskCopy(Task taskToCopy, TaskContainer taskContainer, int targetPosition) {
        LockedTaskOperationChecks.checkCopyTask(taskToCopy);

        boolean isInProgressParallelGroup = taskContainer instanceof ParallelGroup && ((ParallelGroup) taskContainer).isInProgress();
        boolean isUpdatableOrDoneInAdvance = taskToCopy.isUpdatable() || taskToCopy.isDoneInAdvance();

        Preconditions.checkArgument(!isInProgressParallelGroup, "Task '%s' cannot be copied into parallel group task that is IN PROGRESS.", taskToCopy.getTitle());
        Preconditions.checkArgument(isUpdatableOrDoneInAdvance, "Task '%s' cannot be copied because it is %s.", taskToCopy.getTitle(), taskToCopy.getStatus());
        Preconditions.checkArgument(targetPosition >= 0, "Target position must be greater or equal to 0.");
    }

    /**
     * Release ids are compared ignoring case and folder ids exactly. Either difference selects the
     * cross-container copy, which also writes the report comment.
     */
    private boolean isDifferentContainer(Task taskToCopy, String targetReleaseId, String targetFolderId) {
        return !taskToCopy.getRelease().getId().equalsIgnoreCase(targetReleaseId) || !targetFolderId.equals(Ids.findFolderId(taskToCopy.getId()));
    }

    private boolean isScriptOrCustomScriptTask(Task task) {
        return task instanceof ScriptTask || task instanceof CustomScriptTask;
    }

    /**
     * The task must be in progress, or a failing gate, not automated, and have an owner or team.
     * Task groups are refused after that check, even when they pass it.
     */
    private void checkIsStatusUpdatable(Task task, String action) {
        if (!canUpdateInProgressStatus(task)) {
            throw new IllegalArgumentException("You can not " + action + " a task that is : not in progress, automated, or unassigned");
        }
        if (task.isTaskGroup()) {
            throw new IllegalArgumentException("You can not " + action + " a task group");
        }
    }

    /**
     * Release-level guard for in-advance and reopen actions. It throws IllegalStateException, not
     * IllegalArgumentException.
     */
    private void checkIsReleaseActive(Release release) {
        Preconditions.checkState(release.isActive(), "The release '%s' must be in progress, failing or failed.", release.getTitle());
    }

    /**
     * Requires an active release and passing lock checks. The task must be planned, have an owner
     * or team, and have its "automated" property false. That property is read as a boolean and
     * unboxed.
     */
    private void checkIsStatusCompletableInAdvance(Task task) {
        checkIsReleaseActive(task.getRelease());
        LockedTaskOperationChecks.checkCompleteTaskInAdvance(task);
        boolean isAutomated = task.getProperty("automated");
        if (canUpdatePlannedStatus(task) && !isAutomated) {
            return;
        }
        throw new IllegalArgumentException("You can not complete in advance a task that is : not planned or unassigned or automated");
    }

    /**
     * Allows a task that is manually workable in progress, or failed with an owner, team or
     * automation. Task groups must also report themselves skippable or retriable.
     */
    private void checkIsTaskSkippable(Task task) {
        LockedTaskOperationChecks.checkSkipTask(task);
        if (!canUpdateInProgressStatus(task) && !canUpdateFailedStatus(task)) {
            throw new IllegalArgumentException("You can not skip a task that is : (in progress and automated or unassigned) or (failed and not automated or unassigned)");
        }
        if (task.isTaskGroup() && !((TaskGroup)task).isSkippableOrRetriable()) {
            throw new IllegalArgumentException("You can not skip this task group");
        }
    }

    /**
     * The ownership and planned check runs before the release-active check, so a planned task with
     * no owner or team fails with that message even when the release is inactive.
     */
    private void checkIsTaskSkippableInAdvance(Task task) {
        LockedTaskOperationChecks.checkSkipTask(task);
        if (!canUpdatePlannedStatus(task)) {
            throw new IllegalArgumentException("You can not skip in advance a task that is : not planned or unassigned");
        }
        checkIsReleaseActive(task.getRelease());
    }

    /**
     * Checks run in order: failed-state eligibility, then task group retriability, then the
     * unknown custom script and unknown container types.
     */
    private void checkCanTaskBeRetried(Task task) {
        if (!canUpdateFailedStatus(task)) {
            throw new IllegalArgumentException("You can not retry a task that is : failed and not automated or unassigned");
        }
        if (task instanceof TaskGroup && !((TaskGroup) task).isSkippableOrRetriable()) {
            throw new IllegalArgumentException("You can not retry this task group");
        }
        if (task instanceof CustomScriptTask && ((CustomScriptTask) task).isUnknown()) {
            throw new IllegalArgumentException(String.format("You can not retry '%s' task", CustomScriptTask.UNKNOWN_TYPE));
        }
        if (task instanceof ContainerTask && ((ContainerTask) task).isUnknown()) {
            throw new IllegalArgumentException(String.format("You can not retry '%s' task", Task.UNKNOWN_TASK_TYPE));
        }
    }

    /**
     * The release must be active and the task completed or skipped in advance. Any other status is
     * refused.
     */
    private void checkCanTaskBeReopen(Task task) {
        checkIsReleaseActive(task.getRelease());
        if (!task.isDoneInAdvance()) {
            throw new IllegalArgumentException("You can not reopen a task that is not done in advance");
        }
    }

    /**
     * A running task, or one whose abort script is running, may only be aborted when it is a
     * script-based, container or create-release task. Otherwise the task must be evaluating a
     * precondition, running its failure handler, or running a facet.
     */
    private void checkCanTaskBeAborted(final Task task) {
        if (task.isInProgress() || task.isAbortScriptInProgress()) {
            Preconditions.checkArgument(task instanceof BaseScriptTask || task instanceof ContainerTask || task instanceof CreateReleaseTask,
                "Unable to abort a task '%s' of type '%s'. When a task is running or queued, only ScriptTask, CustomScriptTask, CreateReleaseTask or container based task may be cancelled", task.getId(), task.getTaskType());
        } else {
            Preconditions.checkArgument(task.isPreconditionInProgress() || task.isFailureHandlerInProgress() || task.isFacetInProgress(),
                "Only task currently evaluating a precondition, on failure handler state or verifying may be cancelled, but task status is %s", task.getStatus().name());
        }
    }

    /**
     * && binds tighter than ||, so the status part reads inProgress OR (gate AND failing). For
     * example, a failing non-automated gate with a team qualifies, while an in-progress task with
     * neither owner nor team does not.
     */
    private boolean canUpdateInProgressStatus(Task task) {
        return (task.isInProgress() || task.isGate() && task.isFailing()) && !task.isAutomated() && (task.hasOwner() || task.hasTeam());
    }

    /**
     * Planned tasks qualify only when someone can act on them, through an owner or a team.
     */
    private boolean canUpdatePlannedStatus(Task task) {
        return task.isPlanned() && (task.hasOwner() || task.hasTeam());
    }

    /**
     * Automated tasks qualify without an owner or team. Manual ones need one. The status part
     * accepts failed tasks and those whose failure handler is still running.
     */
    private boolean canUpdateFailedStatus(Task task) {
        boolean isAutomated = task.getProperty("automated");
        return (task.isFailed() || task.isFailureHandlerInProgress()) && (isAutomated || task.hasOwner() || task.hasTeam());
    }

    /**
     * The action runs inside a sequential stream filter, so items are processed in input order and
     * the result keeps that order. Any Exception drops the item and processing continues, while
     * Errors still propagate. The action's return value is ignored.
     */
    private <T> List<T> executeBulkActionSilently(List<T> items, Function<T, ?> action) {
        return items.stream()
                .filter(item -> {
                    try {
                        action.apply(item);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Shared guard for most changes, naming the task title and current status in the message.
     */
    private void checkTaskIsUpdatable(Task task) {
        Preconditions.checkArgument(task.isUpdatable(), "Can't update task '%s' because it is in state %s", task.getTitle(), task.getStatus());
    }

    /**
     * A task that is neither planned nor pending passes only when the date is unchanged, so an
     * update that resends the same date is allowed. Objects.equal treats two nulls as equal.
     */
    private boolean isScheduledStartDateUpdatable(Task original, Task updated) {
        return original.isPlanned() || original.isPending() || Objects.equal(original.getScheduledStartDate(), updated.getScheduledStartDate());
    }

    private TaskUpdater getTaskUpdater(Class<? extends Task> taskType) {
        TaskUpdater updater = taskUpdatersPerType.get(taskType);
        return updater != null ? updater : taskUpdatersPerType.get(Task.class);
    }

    /**
     * Phase ids go to PhaseService. Any other id must load as a TaskGroup, and plain tasks are
     * refused with an argument error.
     */
    private TaskContainer findContainerById(final String containerId) {
        if (Ids.isPhaseId(containerId)) {
            return phaseService.findById(containerId);
        }

        Task container = findById(containerId);
        if (!(container instanceof TaskGroup)) {
            throw new IllegalArgumentException("Task can only be added to phases or task groups");
        }

        return (TaskGroup) container;
    }

    /**
     * A null folder id counts as global. Otherwise the release id must start with the folder id,
     * which accepts the release's own folder and every folder above it in the id path.
     */
    private boolean isGlobalOrAncestor(String folderId, Release release) {
        return folderId == null || release.getId().startsWith(folderId);
    }

    /**
     * Only BaseConfiguration references are tested, and other external CIs pass. An empty
     * reference set passes too, since allMatch is true for no elements.
     */
    private void checkIfConfigurationIsInherited(Release release, Set<ConfigurationItem> refs) {
        if (!refs.stream()
                .filter(r -> r instanceof BaseConfiguration)
                .allMatch(r -> isGlobalOrAncestor(((BaseConfiguration) r).getFolderId(), release))) {
            throw new IllegalArgumentException("The configuration is not inherited by the release of the updated task");
        }
    }

    /**
     * The order matters. The permission check comes first, then the task is placed in the
     * container, which also assigns its id. configureTask needs that id to validate variable
     * ownership and derive the folder. Only then is it saved and the created event published.
     */
    private Task createTask(final TaskContainer taskContainer, @Nullable final String generatedTaskId, final Task task, final Integer position, boolean checkPasswords) {
        createEditScriptPermissionCheck(task, null, null);
        addTaskToContainer(taskContainer, generatedTaskId, task, position);
        configureTask(task, checkPasswords, true);

        Task createdTask = taskRepository.create(task);
        eventBus.publish(new TaskCreatedEvent(createdTask));
        return createdTask;
    }

    /**
     * Cross-release or cross-folder copy. It builds a markdown report while inspecting the source,
     * adjusts references and variables to the target, creates the copy, and stores the report as a
     * comment on it.
     */
    private Task copyTaskBetweenContainers(Task taskToCopy, Release targetRelease, TaskContainer taskContainer, int targetPosition) {
        StringBuilder taskCopyMessage = generateTaskCopyMessage(taskToCopy);

        String targetFolderId = Ids.findFolderId(taskContainer.getId());
        Set<String> referencedVariableKeys = taskToCopy.getReferencedVariableKeys();

        // Attachments are not carried over when copying a task to another release or folder
        taskToCopy.getAttachments().clear();
        // Team, connection and folder variable comparisons only apply when the folder changes. A
        // copy between releases in the same folder skips them.
        if (!targetFolderId.equals(Ids.findFolderId(taskToCopy.getId()))) {
            generateMissingTeamsMessageForTaskCopy(taskToCopy, targetFolderId, taskCopyMessage);

            // Folder connections and folder variables are compared only when neither folder is the
            // root. Otherwise this whole block is skipped.
            if (!targetFolderId.equals(Ids.ROOT_FOLDER_ID) && !Ids.findFolderId(taskToCopy.getId()).equals(Ids.ROOT_FOLDER_ID)) {
                handleFolderConfigurationReferences(taskToCopy, taskCopyMessage, targetFolderId);
                // Only folder variables whose key the task references are compared, so unrelated
                // folder variables are never reported.
                List<Variable> sourceFolderVariables = taskToCopy.getRelease().getFolderVariables().getVariables()
                        .stream()
                        .filter(variable -> referencedVariableKeys.contains(variable.getKey())).toList();
                generateMissingFolderVariablesMessageForTaskCopy(sourceFolderVariables, targetRelease.getFolderVariables().getVariables(), taskCopyMessage);
                generateMismatchedFolderVariablesMessageForTaskCopy(sourceFolderVariables, targetRelease.getFolderVariables().getVariables(), taskCopyMessage);
            }
        }

        // Each registered handler may adjust the source task or append to the report before the
        // clone is taken.
        taskCopyHandlers.forEach(taskCopyHandler -> taskCopyHandler.handle(taskToCopy, taskContainer, taskCopyMessage));

        List<Variable> sourceReleaseVariables = extractSourceReleaseVariables(taskToCopy, referencedVariableKeys);
        List<Variable> targetReleaseVariables = targetRelease.getVariables();
        generateMismatchedReleaseVariablesMessageForTaskCopy(sourceReleaseVariables, targetReleaseVariables, taskCopyMessage);
        // Missing variables are reported and created in the target. Existing ones are matched by
        // key so the copy's references can be pointed at the target's own variable ids.
        List<Variable> missingReleaseVariablesInTarget = findMissingVariables(sourceReleaseVariables, targetReleaseVariables);
        List<Variable> existingReleaseVariablesInTarget = findExistingVariablesInTarget(sourceReleaseVariables, targetReleaseVariables);
        generateValueProviderMessageForTaskCopy(missingReleaseVariablesInTarget, taskCopyMessage);
        generateMissingReleaseVariablesMessageForTaskCopy(missingReleaseVariablesInTarget, taskCopyMessage);

        String newTaskId = getUniqueId(taskContainer.getId());
        // false means no " copy" suffix, since the title check only applies to copies within one
        // phase.
        Task copiedTaskTemplate = prepareCopiedTaskTemplate(taskToCopy, targetRelease, newTaskId, false);
        addTaskToContainer(taskContainer, newTaskId, copiedTaskTemplate, targetPosition);
        // Each referenced variable with a key already in the target takes that target variable's
        // id. For example, a reference to key env becomes the target release's env variable id.
        copiedTaskTemplate.getReferencedVariables().forEach(variable ->
                existingReleaseVariablesInTarget.stream()
                        .filter(replacement -> replacement.getKey().equals(variable.getKey()))
                        .findFirst()
                        .ifPresent(replacement -> variable.setId(replacement.getId())));
        // Variables absent from the target are added to its release, and the report lists them
        // under the Info section.
        missingReleaseVariablesInTarget.forEach(variable -> variableService.addVariable(copiedTaskTemplate.getRelease(), variable));

        // Passwords are not rechecked and required CI inputs are not prefilled, because the values
        // come from an existing task.
        configureTask(copiedTaskTemplate, false, false);

        Task createdTask = taskRepository.create(copiedTaskTemplate);
        // Comments travel only when the source is a template, and are written after the task
        // exists so they attach to its id.
        copyCommentsIfTemplate(taskToCopy, createdTask);

        commentService.create(createdTask, taskCopyMessage.toString(), User.AUTHENTICATED_USER, true);
        eventBus.publish(new TaskCopiedFromEvent(createdTask, getReleaseType(taskToCopy), taskToCopy.getRelease().getTitle()));

        return createdTask;
    }

    /**
     * Copy within the same release and folder. No report is built and no variables are remapped,
     * and a TaskCopiedEvent is published instead of a copied-from event.
     */
    private Task copyTaskInsideContainer(Task taskToCopy, Release targetRelease, TaskContainer taskContainer, int targetPosition) {
        String newTaskId = getUniqueId(taskContainer.getId());
        Task copiedTaskTemplate = prepareCopiedTaskTemplate(taskToCopy, targetRelease, newTaskId,
                isTaskCopiedWithinSamePhase(taskToCopy, taskContainer));
        addTaskToContainer(taskContainer, newTaskId, copiedTaskTemplate, targetPosition);

        configureTask(copiedTaskTemplate, false, false);

        Task createdTask = taskRepository.create(copiedTaskTemplate);
        copyCommentsIfTemplate(taskToCopy, createdTask);

        eventBus.publish(new TaskCopiedEvent(createdTask));
        return createdTask;
    }

    /**
     * A task group counts as the same phase when its phase equals the source's phase. A phase is
     * compared directly, and any other container type returns false.
     */
    private boolean isTaskCopiedWithinSamePhase(Task taskToCopy, TaskContainer taskContainer) {
        if (taskContainer instanceof TaskGroup) {
            return taskToCopy.getPhase().equals(((TaskGroup) taskContainer).getPhase());
        }
        if (taskContainer instanceof Phase) {
            return taskToCopy.getPhase().equals(taskContainer);
        }
        return false;
    }

    /**
     * Clones the source, may rename it, resets its status with resetToPlanned, and rewrites its
     * ids to newTaskId. The source object itself is left untouched.
     */
    private Task prepareCopiedTaskTemplate(Task taskToCopy, Release targetRelease, String newTaskId, boolean isCopyWithinSamePhase) {
        Task copiedTaskTemplate = CiCloneHelper.cloneCi(taskToCopy);
        updateTaskTitleIfExists(copiedTaskTemplate, targetRelease, isCopyWithinSamePhase);
        copiedTaskTemplate.resetToPlanned();
        CiHelper.rewriteWithNewId(copiedTaskTemplate, newTaskId);

        return copiedTaskTemplate;
    }

    /**
     * The " copy" suffix is added once, only for same-phase copies, when any task in the target
     * release has the same title. For example, "Deploy" becomes "Deploy copy", and a second copy
     * is tested against "Deploy" again.
     */
    private void updateTaskTitleIfExists(Task copiedTaskTemplate, Release targetRelease, boolean isCopyWithinSamePhase) {
        if (isCopyWithinSamePhase && targetRelease.getAllTasks().stream()
                .anyMatch(task -> task.getTitle() != null && task.getTitle().equals(copiedTaskTemplate.getTitle()))) {
            copiedTaskTemplate.setTitle(copiedTaskTemplate.getTitle() + " copy");
        }
    }

    /**
     * Access and container checks run before the task is added. The id is generated after adding
     * because it derives from the container the task now belongs to. A non-null generatedTaskId
     * skips generation.
     */
    private void addTaskToContainer(TaskContainer taskContainer, String generatedTaskId, Task task, Integer position) {
        taskAccessService.checkIfAuthenticatedUserCanUseTask(task);
        checkContainerConditionsForAdding(taskContainer, position);
        addToContainerAtPosition(taskContainer, task, position);
        if (generatedTaskId == null) {
            task.setId(getUniqueId(task.getContainer().getId()));
        }
    }

    /**
     * Only template sources carry comments over. Each is recreated on the new task with its
     * original text and author.
     */
    private void copyCommentsIfTemplate(Task taskToCopy, Task createdTask) {
        if (taskToCopy.getRelease().isTemplate()) {
            commentService.findByTask(taskToCopy.getId())
                    .forEach(comment -> commentService.create(createdTask, comment.getText(), comment.getAuthor(), true));
        }
    }

    /**
     * Shared preparation for new and copied tasks. It validates dates and configuration
     * inheritance, resets the status to planned with no status line, does type-specific setup,
     * builds new variables, and refuses variables owned by another release.
     */
    private void configureTask(Task task, boolean checkPasswords, boolean prepopulateCIReferences) {
        task.checkDatesValidity();
        checkIfConfigurationIsInherited(task.getRelease(), CiHelper.getExternalReferences(task));
        task.setStatus(TaskStatus.PLANNED);
        task.setStatusLine(null);

        if (task instanceof CustomScriptTask) {
            final PythonScript pythonScript = ((CustomScriptTask) task).getPythonScript();

            // setup fix-up context to include current folder (taskId contains the folderId)
            final ResolutionContext resolutionContext = ResolutionContext.apply(Ids.findFolderId(task.getId()));

            // A custom script task without a python script, or with the unknown script type,
            // cannot be created.
            Preconditions.checkArgument(pythonScript != null, "Missing pythonScript definition");
            Preconditions.checkArgument(!CustomScriptTask.UNKNOWN_TYPE.equals(pythonScript.getType()), String.format("You can not create '%s' task", CustomScriptTask.UNKNOWN_TYPE));

            // The script's id is derived from the task id, so the task must already have its final
            // id when this runs.
            pythonScript.setId(task.getId() + "/PythonScript");
            pythonScript.setCustomScriptTask((CustomScriptTask) task);
            if (prepopulateCIReferences) {
                populateCIReference(pythonScript, resolutionContext);
            }
        } else if (task instanceof CreateReleaseTask) {
            List<Variable> variables = ((CreateReleaseTask) task).getTemplateVariables();
            // Template variables of a create-release task get ids under this task's id.
            VariablePersistenceHelper.fixUpVariableIds(task.getId(), variables, ciIdService);
        } else if (task instanceof ContainerTask containerTask) {
            // Container tasks of the unknown type are refused, and the rest must pass runner
            // capability validation.
            Preconditions.checkArgument(!Task.UNKNOWN_TASK_TYPE.equals(task.getType()), String.format("You can not create '%s' task", Task.UNKNOWN_TASK_TYPE));
            validateContainerTaskCapabilities(containerTask);
        }

        VariablePersistenceHelper.scanAndBuildNewVariables(task.getRelease(), task, ciIdService);

        // Collects keys of referenced variables whose id belongs to another release than the task.
        // Variables with no id, or a task with no id, are skipped. For example, a variable under
        // release R2 used by a task in R1 is rejected.
        List<String> aliens = task.getReferencedVariables().stream()
            .filter(v -> v.getId() != null  && task.getId() != null && !Ids.releaseIdFrom(v.getId()).equals(Ids.releaseIdFrom(task.getId())))
                .map(Variable::getKey)
                .collect(Collectors.toList());

        if (!aliens.isEmpty()) {
            throw new NotFoundException(String.format("Unable to create task with variables [%s] referencing another release.", String.join(", ", aliens)));
        }

        // Only the public create path sets checkPasswords. It passes an empty Optional as the
        // first argument to the password replacement helper.
        if (checkPasswords) {
            PasswordVerificationUtils.replacePasswordPropertiesInCiIfNeededJava(Optional.empty(), task);
        }
    }

    /**
     * Fills each required CI input that is still null and whose type is a Configuration subtype
     * with the first matching configuration found in the resolution context. Null is set when none
     * exists. Inputs already set, optional inputs and other CI types are left alone.
     */
    private void populateCIReference(PythonScript pythonScript, ResolutionContext resolutionContext) {
        for (PropertyDescriptor propertyDescriptor : pythonScript.getInputProperties()) {
            if (propertyDescriptor.getKind() == PropertyKind.CI &&
                    propertyDescriptor.isRequired() && propertyDescriptor.get(pythonScript) == null) {
                Type referencedType = propertyDescriptor.getReferencedType();
                if (referencedType.isSubTypeOf(Type.valueOf(Configuration.class))) {
                    Configuration configuration = configurationRepository
                            .findFirstByType(referencedType, resolutionContext).orElse(null);
                    propertyDescriptor.set(pythonScript, configuration);
                }
            }
        }
    }

    /**
     * Throws an exception if the given position is invalid for this container OR if the container is not updatable.
     * For phases the position has to either be at the end or before a planned or done in advance task.
     */
    private void checkContainerConditionsForAdding(TaskContainer container, Integer position) {
        // Lock rules run first. Phases must be updatable, and a non-null position must lie in 0 to
        // size. For example, with three tasks, position 3 appends and position 1 requires the
        // current task at index 1 to be planned or done in advance. A null position skips the
        // index checks.
        LockedTaskOperationChecks.checkCreateTaskInContainer(container);
        String message ="Can't add a task to the %s '%s' because it is in state %s.";
        if (container instanceof Phase) {
            Phase phase = (Phase) container;
            Preconditions.checkArgument(phase.isUpdatable(), message, "phase", phase.getTitle(), phase.getStatus());
            if (position != null) {
                Preconditions.checkArgument(position >= 0 && position <= phase.getTasks().size(),"Task index out of bounds");
                if (position < phase.getTasks().size()) {
                    Task taskAfterPosition = phase.getTasks().get(position);
                    Preconditions.checkArgument(taskAfterPosition.isPlanned() || taskAfterPosition.isDoneInAdvance(), "Can't add a task before a task that is active or done");
                }
            }
        } else if (container instanceof SequentialGroup) {
            // Sequential groups only need to be updatable. No position rule applies to them.
            SequentialGroup group = (SequentialGroup) container;
            Preconditions.checkArgument(group.isUpdatable(), message, "sequential group", group.getTitle(), group.getStatus());
        } else if (container instanceof ParallelGroup) {
            // Parallel groups accept new tasks only while planned, pending or waiting for input.
            // Other container types get no status check beyond the lock rules.
            ParallelGroup group = (ParallelGroup) container;
            Preconditions.checkArgument(group.getStatus().isOneOf(TaskStatus.PLANNED, TaskStatus.PENDING, TaskStatus.WAITING_FOR_INPUT), message, "parallel group", group.getTitle(), group.getStatus());
        }
    }

    private void addToContainerAtPosition(TaskContainer container, Task task, Integer position) {
        // A null position appends at the end, and the task's back-reference to its container is
        // set after insertion.
        container.addTask(task, (position != null) ? position : container.getTasks().size());
        task.setContainer(container);
    }

    /**
     * Keeps release variables whose key the task references, in the release's own order.
     */
    private List<Variable> extractSourceReleaseVariables(Task taskToCopy, Set<String> referencedVariableKeys) {
        return taskToCopy.getRelease().getVariables()
            .stream()
            .filter(variable -> referencedVariableKeys.contains(variable.getKey()))
            .toList();
    }

    /**
     * Adds the missing-data header only once, by searching the message text, so the team,
     * connection and folder variable generators can all call it.
     */
    private void initMissingDataSectionTaskCopyMessage(final StringBuilder missingDataComment) {
        String missingDataString = "**Missing data in destination.** Create or update the following:\n";
        if (!missingDataComment.toString().contains(missingDataString)) {
            missingDataComment.append(TASK_COPY_MESSAGE_DELIMITER).append(missingDataString);
        }
    }

    /**
     * Same once-only rule for the type mismatch header shared by the folder and release variable
     * mismatch sections.
     */
    private void initMismatchedVariablesSectionTaskCopyMessage(StringBuilder taskCopyMessage) {
        String typeMismatchString = "**Type mismatch.** Review and update:\n";
        if (!taskCopyMessage.toString().contains(typeMismatchString)) {
            taskCopyMessage.append(TASK_COPY_MESSAGE_DELIMITER).append("**Type mismatch.** Review and update:\n");
        }
    }

    /**
     * First report line, for example "Task copied from template [Title](url) task [Task](url).\n",
     * with markdown links built from the server URL.
     */
    private StringBuilder generateTaskCopyMessage(Task taskToCopy) {
        StringBuilder taskCopyMessage = new StringBuilder();
        taskCopyMessage
                .append("Task copied from ")
                .append(getReleaseType(taskToCopy))
                .append(" ")
                .append(formatReleaseUrl(taskToCopy))
                .append(" task ")
                .append(formatTaskUrl(taskToCopy))
                .append(".\n");

        return taskCopyMessage;
    }

    /**
     * Appends a Teams subsection when any team used by the task or its subtasks is missing from
     * the target folder's effective teams.
     */
    private void generateMissingTeamsMessageForTaskCopy(Task task, String targetFolderId, StringBuilder taskCopyMessage) {
        List<String> missingTeamNames = findMissingTeamNames(task, targetFolderId);
        if (!missingTeamNames.isEmpty()) {
            initMissingDataSectionTaskCopyMessage(taskCopyMessage);
            taskCopyMessage.append("\nTeams:\n");
            missingTeamNames.forEach(teamName -> taskCopyMessage.append(String.format(TASK_COPY_MESSAGE_ITEM_FORMAT_1, teamName)));
            taskCopyMessage.append("\n");
        }
    }

    /**
     * Team names come from getAllTasks on the source, with nulls removed and duplicates merged in
     * a set. The target folder is loaded and its effective team names are compared by exact string
     * equality.
     */
    private List<String> findMissingTeamNames(Task taskToCopy, String targetFolderId) {
        final Set<String> taskTeamNames = taskToCopy.getAllTasks().stream()
                .map(Task::getTeam)
                .filter(java.util.Objects::nonNull)
                .collect(Collectors.toSet());
        final Folder targetFolder = folderService.findById(targetFolderId, 0);
        final Set<String> destinationFolderTeamNames = teamService.getEffectiveTeams(targetFolder).stream()
                .map(Team::getTeamName)
                .collect(Collectors.toSet());
        return taskTeamNames.stream()
                .filter(teamName -> !destinationFolderTeamNames.contains(teamName))
                .collect(Collectors.toList());
    }

    /**
     * Lists folder variables present on both sides under the same key but with different types,
     * showing the source and destination display types.
     */
    private void generateMismatchedFolderVariablesMessageForTaskCopy(List<Variable> sourceFolderVariables, List<Variable> targetFolderVariables, StringBuilder taskCopyMessage) {
        List<MismatchedVariableHolder> variablesOfDifferentType = findVariablesWithDifferingType(sourceFolderVariables, targetFolderVariables);
        if (!variablesOfDifferentType.isEmpty()) {
            initMismatchedVariablesSectionTaskCopyMessage(taskCopyMessage);
            taskCopyMessage.append("\nFolder variables: \n");
            variablesOfDifferentType.forEach(entry -> taskCopyMessage.append(String.format("* %s (source: %s, destination: %s)\n", entry.getSourceVariable().getKey(), typeToDisplayValue(entry.getSourceVariable()), typeToDisplayValue(entry.getTargetVariable()))));
            taskCopyMessage.append("\n");
        }
    }

    /**
     * Lists referenced folder variables whose key is absent in the target folder. Nothing is
     * created for them, unlike release variables.
     */
    private void generateMissingFolderVariablesMessageForTaskCopy(List<Variable> sourceFolderVariables, List<Variable> targetFolderVariables, StringBuilder taskCopyMessage) {
        List<Variable> missingVariables = findMissingVariables(sourceFolderVariables, targetFolderVariables);
        if (!missingVariables.isEmpty()) {
            initMissingDataSectionTaskCopyMessage(taskCopyMessage);
            taskCopyMessage.append("\nFolder variables: \n");
            missingVariables.forEach(variable -> taskCopyMessage.append(String.format("* %s (%s) \n", variable.getKey(), typeToDisplayValue(variable))));
            taskCopyMessage.append("\n");
        }
    }

    /**
     * Release variable counterpart of the folder mismatch section. It is written after the
     * handlers run, so it appears later in the message.
     */
    private void generateMismatchedReleaseVariablesMessageForTaskCopy(List<Variable> sourceVariables, List<Variable> targetVariables, StringBuilder taskCopyMessage) {
        List<MismatchedVariableHolder> variablesOfDifferentType = findVariablesWithDifferingType(sourceVariables, targetVariables);
        if (!variablesOfDifferentType.isEmpty()) {
            initMismatchedVariablesSectionTaskCopyMessage(taskCopyMessage);
            taskCopyMessage.append("\nRelease variables: \n");
            variablesOfDifferentType.forEach(entry -> taskCopyMessage.append(String.format("* %s (source: %s, destination: %s)\n", entry.getSourceVariable().getKey(), typeToDisplayValue(entry.getSourceVariable()), typeToDisplayValue(entry.getTargetVariable()))));
            taskCopyMessage.append("\n");
        }
    }

    /**
     * Among variables about to be created, those with a value provider other than the
     * list-of-string type are reported as needing one.
     */
    private void generateValueProviderMessageForTaskCopy(List<Variable> missingVariables, StringBuilder taskCopyMessage) {
        List<Variable> valueProviderVariables = missingVariables.stream()
                .filter(variable -> variable.getValueProvider() != null && !variable.getValueProvider().getType()
                        .instanceOf(Type.valueOf(ListOfStringValueProviderConfiguration.class))).toList();
        if (!valueProviderVariables.isEmpty()) {
            taskCopyMessage.append(TASK_COPY_MESSAGE_DELIMITER).append("**Value provider needed.** Configure for variables:\n");
            valueProviderVariables.forEach(variable -> taskCopyMessage.append(String.format("* %s (%s, Value provider) \n", variable.getKey(), typeToDisplayValue(variable))));
            taskCopyMessage.append("\n");
        }
    }

    /**
     * Info section listing release variables that the copy creates in the target release.
     */
    private void generateMissingReleaseVariablesMessageForTaskCopy(List<Variable> missingVariables, StringBuilder taskCopyMessage) {
        if (!missingVariables.isEmpty()) {
            taskCopyMessage.append(TASK_COPY_MESSAGE_DELIMITER).append("**Info.** Variables created:\n");
            missingVariables.forEach(variable -> taskCopyMessage.append(String.format("* %s (%s) \n", variable.getKey(), typeToDisplayValue(variable))));
            taskCopyMessage.append("\n");
        }
    }

    /**
     * Returns early on an empty list. Each removed reference is loaded through
     * SharedConfigurationService for its title and type, and duplicates collapse in a set whose
     * iteration order is not defined.
     */
    private void generateMissingFolderConnectionsMessageForTaskCopy(List<ConfigurationItem> missingFolderConfigurationRefsInTarget, StringBuilder taskCopyMessage) {
        if (missingFolderConfigurationRefsInTarget.isEmpty()) {
            return;
        }

        Set<String> missingFolderConfigurations = missingFolderConfigurationRefsInTarget.stream()
                .map(ref -> {
                    Configuration configItem = sharedConfigurationService.findById(ref.getId());

                    return String.format(TASK_COPY_MESSAGE_ITEM_FORMAT_2, configItem.getTitle(), configItem.getType().toString());
                })
                .collect(Collectors.toSet());

        if (!missingFolderConfigurations.isEmpty()) {
            initMissingDataSectionTaskCopyMessage(taskCopyMessage);
            taskCopyMessage.append("\nConnections: \n");
            missingFolderConfigurations.forEach(taskCopyMessage::append);
        }
    }


    /**
     * Maps the template and workflow flags to one of four labels: "workflow-template", "template",
     * "workflow-execution" or "release".
     */
    private String getReleaseType(final Task task) {
        return task.getRelease().isTemplate() ? (task.getRelease().isWorkflow() ? "workflow-template" : "template") : (task.getRelease().isWorkflow() ? "workflow-execution" : "release");
    }

    /**
     * Any variable with a value provider is shown as a multi-select list box. Otherwise the simple
     * type name is mapped, and unrecognised names show "Unknown".
     */
    private String typeToDisplayValue(Variable variable) {
        if (variable.getValueProvider() != null) {
            return "Multi-select List box";
        } else {
            return switch (variable.getType().getName()) {
                case "StringVariable" -> "Text";
                case "PasswordStringVariable" -> "Password";
                case "BooleanVariable" -> "Checkbox (boolean)";
                case "IntegerVariable" -> "Number (integer)";
                case "ListStringVariable" -> "List";
                case "ListOfStringValueProviderConfiguration" -> "Multi-select List box";
                case "DateVariable" -> "Date";
                case "MapStringStringVariable" -> "Key-value map";
                case "SetStringVariable" -> "Set";
                case "ReferenceVariable" -> "Reference";
                default -> "Unknown";
            };
        }
    }

    /**
     * Keyed by variable key, so matching ignores ids and types. Duplicate keys in the target list
     * make Collectors.toMap throw IllegalStateException.
     */
    private List<Variable> findMissingVariables(List<Variable> sourceVariables, List<Variable> targetVariables) {
        Map<String, Variable> targetVariableMap = targetVariables.stream()
                .collect(Collectors.toMap(Variable::getKey, Function.identity()));

        return sourceVariables.stream()
                .filter(entry -> !targetVariableMap.containsKey(entry.getKey()))
                .toList();
    }

    /**
     * Returns the target's variables, not the source's, for keys present in both, so callers get
     * the target ids to reuse. Duplicate source keys make toMap throw.
     */
    private List<Variable> findExistingVariablesInTarget(List<Variable> sourceVariables, List<Variable> targetVariables) {
        Map<String, Variable> sourceVariableMap = sourceVariables.stream()
                .collect(Collectors.toMap(Variable::getKey, Function.identity()));

        return targetVariables.stream()
                .filter(entry -> sourceVariableMap.containsKey(entry.getKey()))
                .collect(Collectors.toList());
    }

    /**
     * Pairs each source variable with the target variable of the same key when their types differ.
     * Keys absent from the target are left to the missing-variable logic.
     */
    private List<MismatchedVariableHolder> findVariablesWithDifferingType(List<Variable> sourceVariables, List<Variable> targetVariables) {
        Map<String, Variable> targetVariableMap = targetVariables.stream()
                .collect(Collectors.toMap(Variable::getKey, Function.identity()));

        return sourceVariables.stream()
                .filter(entry -> targetVariableMap.containsKey(entry.getKey()) && !targetVariableMap.get(entry.getKey()).getType().equals(entry.getType()))
                .map(mismatchedVariable -> new MismatchedVariableHolder(mismatchedVariable, targetVariableMap.get(mismatchedVariable.getKey())))
                .collect(Collectors.toList());
    }

    private String formatReleaseUrl(Task task) {
        final String url = getReleaseBaseUrl(task);
        return getFormattedUrl(task.getRelease().getTitle(), url);
    }

    /**
     * Adds a query parameter built from the phase name and the task name joined by a dash, so the
     * link opens that task's details.
     */
    private String formatTaskUrl(Task task) {
        String taskUrl = getReleaseBaseUrl(task) + "?openTaskDetailsModal=" + Ids.getName(task.getPhase().getId()) + "-" + Ids.getName(task.getId());
        return getFormattedUrl(task.getTitle(), taskUrl);
    }

    private String getFormattedUrl(String title, String url) {
        return String.format("[%s](%s)", title, url);
    }

    /**
     * Strips the leading "Applications/" and turns the remaining slashes into dashes. For example,
     * "Applications/FolderA/ReleaseB" becomes "FolderA-ReleaseB", and is joined with the server
     * URL and the section path.
     */
    private String getReleaseBaseUrl(Task task) {
        String releaseId = Ids.releaseIdFrom(task.getRelease().getId()).substring("Applications/".length()).replace('/', '-');
        return String.format("%s#/%s/%s", serverConfiguration.getServerUrl(), getReleaseUrlIdentifier(task), releaseId);
    }

    /**
     * Templates map to "workflows" or "templates" depending on the workflow flag. Every
     * non-template maps to "releases", workflow executions included.
     */
    private String getReleaseUrlIdentifier(Task taskToCopy) {
        if (taskToCopy.getRelease().isTemplate()) {
            if (taskToCopy.getRelease().isWorkflow()) {
                return "workflows";
            } else {
                return "templates";
            }
        }
        return "releases";
    }

    /**
     * Walks the task and its subtasks, nulling inputs that point at configurations the target
     * folder does not inherit. The removed references are collected for the Connections section of
     * the report.
     */
    private void handleFolderConfigurationReferences(Task task, StringBuilder taskCopyMessage, String targetFolderId) {
        List<ConfigurationItem> removedFolderConfigurationReferences = new ArrayList<>();
        task.getAllTasks().forEach(childTask -> findMissingConfigurationReferences(childTask, removedFolderConfigurationReferences, targetFolderId));
        generateMissingFolderConnectionsMessageForTaskCopy(removedFolderConfigurationReferences, taskCopyMessage);
    }

    /**
     * A reference counts as missing when its id starts with "Configuration/", its stored folder id
     * is set, and that folder id is not a prefix of the target folder id. Global configurations
     * with no folder are kept.
     */
    private void findMissingConfigurationReferences(Task task,
                                                    List<ConfigurationItem> removedFolderConfigurationReferences, String targetFolderId) {
        Set<ConfigurationItem> taskFolderConfigurationReferences = CiHelper.getExternalReferences(task).stream()
                .filter(ref -> ref.getId().startsWith("Configuration/"))
                .filter(ref -> {
                    Optional<String> folderId = Optional.ofNullable(configurationRepository.read(ref.getId()).getFolderId());
                    return folderId.isPresent() && !targetFolderId.startsWith(folderId.get());
                })
                .collect(Collectors.toSet());

        if (!taskFolderConfigurationReferences.isEmpty()) {
            // Custom script tasks clear every CI input of the python script whose referenced type
            // equals a missing reference's type. Matching is by type, so all inputs of that type
            // are cleared, not only the one holding the reference.
            if (task instanceof CustomScriptTask) {
                PythonScript pythonScript = ((CustomScriptTask) task).getPythonScript();
                List<PropertyDescriptor> inputProperties = pythonScript.getInputProperties().stream()
                        .filter(TaskWithPropertiesDefinition.ofKind(PropertyKind.CI))
                        .collect(Collectors.toList());

                taskFolderConfigurationReferences.stream()
                        .filter(ref -> inputProperties.stream().anyMatch(property -> property.getReferencedType().equals(ref.getType())))
                        .forEach(ref -> {
                            inputProperties.stream().filter(property -> property.getReferencedType().equals(ref.getType()))
                                    .forEach(property -> property.set(pythonScript, null));
                            removedFolderConfigurationReferences.add(ref);
                        });
            } else {
                // Other tasks clear descriptor properties in the "input" category whose referenced
                // type matches. The same reference is added once per matching property, and the
                // later set removes duplicates.
                task.getTaskType().getDescriptor().getPropertyDescriptors().stream()
                        .filter(pd -> "input".equals(pd.getCategory()))
                        .forEach(pd -> taskFolderConfigurationReferences.stream()
                                .filter(ref -> ref.getType().equals(pd.getReferencedType()))
                                .forEach(ref -> {
                                    pd.set(task, null);
                                    removedFolderConfigurationReferences.add(ref);
                                }));
            }
        }
    }

    /**
     * Checks that the user may create or edit scripts when a script task, script precondition
     * or script failure handler is created or changed.
     */
    public void createEditScriptPermissionCheck(Task original, Task toUpdate, Type taskType) {
        // changeTaskType only passes a type, so converting into a ResolvableScriptTask type needs
        // the permission.
        boolean isScriptTaskType = taskType != null && taskType.instanceOf(Type.valueOf(ResolvableScriptTask.class));
        // Creation passes only original. The permission is needed when the new task is a script
        // task, or has a script precondition or script failure handler with content.
        boolean isCreatingScript = (toUpdate == null && original != null)
                && (original instanceof ResolvableScriptTask
                    || (hasScriptPrecondition(original) && original.getPrecondition() != null)
                    || (hasScriptFailureRecovery(original) && original.getFailureHandler() != null));
        // Editing passes both. Changes to script text or external script content, to script
        // precondition text or type, or to script failure handler text need the permission. The
        // precondition and failure handler checks look at the updated task's kind.
        boolean isEditingScript = (original != null && toUpdate != null)
                && ((toUpdate instanceof ResolvableScriptTask && (isScriptTextChanged(original, toUpdate) || releaseService.hasExternalScriptChanges(original, toUpdate)))
                    || (hasScriptPrecondition(toUpdate) && isPreconditionTextChanged(original, toUpdate))
                    || (hasScriptFailureRecovery(toUpdate) && isFailureTextChanged(original, toUpdate)));

        if (isScriptTaskType || isCreatingScript || isEditingScript) {
            permissions.check(XLReleasePermissions.CREATE_EDIT_SCRIPT);
        }
    }

    /**
     * Compares the "script" property through getProperty, so a task type without that property
     * reads as null on that side.
     */
    private boolean isScriptTextChanged(Task original, Task toUpdate) {
        return !Objects.equal(getProperty(original, "script"), getProperty(toUpdate, "script"));
    }

    /**
     * A change in precondition type alone also counts as a change. Types are compared by their
     * string form, with nulls allowed on either side.
     */
    private boolean isPreconditionTextChanged(Task original, Task toUpdate) {
        boolean textIsSame = Objects.equal(getProperty(original, PRECONDITION), getProperty(toUpdate, PRECONDITION));
        boolean typeIsSame = Objects.equal(original.getPreconditionType() != null ? original.getPreconditionType().toString() : null, toUpdate.getPreconditionType() != null ? toUpdate.getPreconditionType().toString() : null);

        return !textIsSame || !typeIsSame;
    }

    private boolean isFailureTextChanged(Task original, Task toUpdate) {
        return !Objects.equal(getProperty(original, FAILURE_HANDLER), getProperty(toUpdate, FAILURE_HANDLER));
    }

    /**
     * Returns null for property names the task's type does not define, so comparisons across
     * different task types do not throw.
     */
    private Object getProperty(Task task, String propertyName) { return task.hasProperty(propertyName) ? task.getProperty(propertyName) : null; }

    /**
     * Null-safe: a null task never counts as having a script precondition. Only the JYTHON type
     * counts.
     */
    private boolean hasScriptPrecondition(Task task) { return task != null && task.getPreconditionType() == PreconditionType.JYTHON; }

    /**
     * Null-safe. Only the RUN_SCRIPT recovery operation counts as a script failure handler.
     */
    private boolean hasScriptFailureRecovery(Task task) { return task != null && task.getTaskRecoverOp() == TaskRecoverOp.RUN_SCRIPT; }

    /**
     * Capabilities are revalidated only when both tasks are container tasks and their capabilities
     * differ, so untouched values stay accepted.
     */
    private void validateContainerTaskCapabilitiesOnUpdate(Task original, Task updated) {
        if (original instanceof ContainerTask originalTask && updated instanceof ContainerTask updatedTask) {
            if (!Objects.equal(originalTask.getCapabilities(), updatedTask.getCapabilities())) {
                validateContainerTaskCapabilities(updatedTask);
            }
        }
    }

    /**
     * Turns the validator's optional error message into an IllegalArgumentException. An empty
     * result means the capabilities are accepted.
     */
    private void validateContainerTaskCapabilities(ContainerTask task) {
        Optional<String> validationError = RunnerCapabilityValidator.validateCapabilities(task.getCapabilities());
        validationError.ifPresent(errorMsg -> {
            throw new IllegalArgumentException(errorMsg);
        });
    }
}
