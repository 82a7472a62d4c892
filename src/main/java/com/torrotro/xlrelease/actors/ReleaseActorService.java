/*
 * Funnels release changes through inRelease, which maps any id to its release id, takes the lock
 * cached for that release and runs the change inside the transaction template. The lock is
 * released only after commit or rollback. Single-item methods return what the change returns,
 * often the item re-read afterwards. bulk walks ids in order and keeps those whose change did not
 * throw, and async submits a change to the auxiliary executor with the caller's security context.
 * changeGate, replaceReferences and replaceReferencesByValue edit the loaded release object in
 * place; the gate path stores it against a clone taken before the edit.
 */
package com.torrotro.xlrelease.actors;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.api.v1.forms.VariableOrValue;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.events.TaskUpdatedEvent;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.events.XLReleaseOperations;
import com.torrotro.xlrelease.notifications.actors.extension.TaskWatcherExecutionActorMessages;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.scheduler.RestartableScheduledExecutorService;
import com.torrotro.xlrelease.script.DefaultScriptService;
import com.torrotro.xlrelease.service.AttachmentService;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.ExecutionService;
import com.torrotro.xlrelease.service.GateConditionService;
import com.torrotro.xlrelease.service.PhaseService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.ScriptResultsService;
import com.torrotro.xlrelease.service.TaskConcurrencyService;
import com.torrotro.xlrelease.service.TaskService;
import com.torrotro.xlrelease.service.TeamService;
import com.torrotro.xlrelease.service.VariableService;
import com.torrotro.xlrelease.spring.configuration.ExecutorNames;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.views.MovementIndexes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.function.Supplier;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.concurrent.DelegatingSecurityContextRunnable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The way every change of a release goes: the changes of one release run one at a time, each in
 * one transaction (committed before the next change of that release starts, unless the caller
 * already runs in a transaction, which it then joins); changes of different releases run side by
 * side. The services do the changes; the "Async" and "WithoutResponse" variants run them on the
 * auxiliary executor, as the calling user, without waiting. Bulk variants change each item in its
 * own transaction and return the ids of the items that were changed (a failure drops the id).
 *
 * <p>The services and the executor are injected lazily: some of the services take this service in
 * their constructor, and each is looked up when first used.
 */
@Service
public class ReleaseActorService {
    private static final Logger logger = LoggerFactory.getLogger(ReleaseActorService.class);

    // One lock per release id, kept as long as a change holds it or waits for it.
    private final LoadingCache<String, Lock> releaseLocks = CacheBuilder.newBuilder().weakValues().build(CacheLoader.from(() -> new ReentrantLock()));

    private final TransactionTemplate transaction;
    private final TeamService teamService;
    private final ReleaseService releaseService;
    private final PhaseService phaseService;
    private final TaskService taskService;
    private final ExecutionService executionService;
    private final AttachmentService attachmentService;
    private final GateConditionService gateConditionService;
    private final TaskConcurrencyService taskConcurrencyService;
    private final VariableService variableService;
    private final ReleaseRepository releaseRepository;
    private final CiIdService ciIdService;
    private final XLReleaseEventBus eventBus;
    private final RestartableScheduledExecutorService auxiliaryExecutor;
    @Autowired
    @Lazy
    private ScriptResultsService scriptResultsService;

    public ReleaseActorService(@Qualifier("xlrRepositoryTransactionManager") PlatformTransactionManager transactionManager,
                               @Lazy TeamService teamService,
                               @Lazy ReleaseService releaseService,
                               @Lazy PhaseService phaseService,
                               @Lazy TaskService taskService,
                               @Lazy ExecutionService executionService,
                               @Lazy AttachmentService attachmentService,
                               @Lazy GateConditionService gateConditionService,
                               @Lazy TaskConcurrencyService taskConcurrencyService,
                               @Lazy VariableService variableService,
                               ReleaseRepository releaseRepository,
                               CiIdService ciIdService,
                               XLReleaseEventBus eventBus,
                               @Lazy @Qualifier(ExecutorNames.AUXILIARY_EXECUTOR_NAME) RestartableScheduledExecutorService auxiliaryExecutor) {
        // The template has default settings, so its propagation is "required": a change joins a
        // transaction the calling thread already runs.
        this.transaction = new TransactionTemplate(transactionManager);
        this.teamService = teamService;
        this.releaseService = releaseService;
        this.phaseService = phaseService;
        this.taskService = taskService;
        this.executionService = executionService;
        this.attachmentService = attachmentService;
        this.gateConditionService = gateConditionService;
        this.taskConcurrencyService = taskConcurrencyService;
        this.variableService = variableService;
        this.releaseRepository = releaseRepository;
        this.ciIdService = ciIdService;
        this.eventBus = eventBus;
        this.auxiliaryExecutor = auxiliaryExecutor;
    }

    // Releases and templates

    public Release startRelease(String releaseId, User user) {
        // justCreated is false here, so the release service's start check runs.
        return startRelease(releaseId, user, false);
    }

    /**
     * @param justCreated the caller created the release just before: it is known not to have been
     *                    started, so the start check of the release service is left out
     */
    public Release startRelease(String releaseId, User user, boolean justCreated) {
        // The check, the start and the re-read share one lock and one transaction, so the returned
        // release shows the state after the start.
        return inRelease(releaseId, () -> {
            if (!justCreated) {
                releaseService.checkCanBeStarted(releaseId);
            }
            executionService.startRelease(releaseId);
            return releaseService.findById(releaseId);
        });
    }

    public void startReleaseWithoutResponse(String releaseId, User user) {
        // Returns at once; the start runs on the auxiliary executor, and a failure there is only
        // logged by async.
        async(() -> startRelease(releaseId, user));
    }

    public List<Release> startReleases(List<String> releaseIds, User user) {
        List<Release> started = new ArrayList<>();
        for (String releaseId : releaseIds) {
            try {
                // Each release gets its own lock and transaction, so a failure rolls back only
                // that release and is logged at debug; the list holds the started releases in
                // input order.
                started.add(startRelease(releaseId, user));
            } catch (RuntimeException e) {
                logger.debug("Release [{}] not started: {}", releaseId, e.getMessage());
            }
        }
        return started;
    }

    public Release abortRelease(String releaseId, String abortComment) {
        return inRelease(releaseId, () -> {
            executionService.abortRelease(releaseId, abortComment);
            return releaseService.findById(releaseId);
        });
    }

    public List<Release> abortReleases(List<String> releaseIds, String abortComment) {
        List<Release> aborted = new ArrayList<>();
        for (String releaseId : releaseIds) {
            try {
                // As in startReleases, each abort commits or rolls back alone.
                aborted.add(abortRelease(releaseId, abortComment));
            } catch (RuntimeException e) {
                logger.debug("Release [{}] not aborted: {}", releaseId, e.getMessage());
            }
        }
        return aborted;
    }

    /** Gives the release and its active tasks the overdue and due-soon notices they are due and were not given yet. */
    public void notifyOverdue(String releaseId) {
        inRelease(releaseId, () -> {
            // Read from the repository inside the lock, so the flags checked below cannot change
            // under a concurrent change of the same release.
            Release release = releaseRepository.findById(releaseId);
            if (release.isOverdue() && !release.isOverdueNotified()) {
                releaseService.notifyOverdueRelease(release);
            }
            List<Task> tasks = release.getActiveTasks();
            // Both id lists come from the same active tasks; a task may appear in both when it is
            // overdue and due soon, and neither notice was given.
            List<String> overdue = tasks.stream().filter(task -> task.isOverdue() && !task.isOverdueNotified()).map(Task::getId).toList();
            List<String> dueSoon = tasks.stream().filter(task -> task.isDueSoon() && !task.isDueSoonNotified()).map(Task::getId).toList();
            // An empty list skips the call, so the task service is only asked when there is
            // something to notify.
            if (!overdue.isEmpty()) {
                taskService.notifyOverdueTasks(release, overdue);
            }
            if (!dueSoon.isEmpty()) {
                taskService.notifyTasksDueSoon(release, dueSoon);
            }
        });
    }

    public Release resume(String releaseId) {
        return inRelease(releaseId, () -> {
            executionService.resume(releaseId);
            return releaseService.findById(releaseId);
        });
    }

    public Release updateRelease(String releaseId, Release release) {
        return inRelease(releaseId, () -> releaseService.updateRelease(releaseId, release));
    }

    public void deleteRelease(String releaseId) {
        inRelease(releaseId, () -> releaseService.delete(releaseId));
    }

    public Release updateTemplate(String templateId, Release template) {
        return inRelease(templateId, () -> releaseService.updateTemplate(templateId, template));
    }

    public void deleteTemplate(String templateId) {
        inRelease(templateId, () -> releaseService.deleteTemplate(templateId));
    }

    // Phases

    /** Restarts the release from the phase and task and leaves it paused. */
    public Release restartPhase(String releaseId, String phaseId, String taskId, PhaseVersion phaseVersion) {
        return restartPhase(releaseId, phaseId, taskId, phaseVersion, false);
    }

    public Release restartPhase(String releaseId, String phaseId, String taskId, PhaseVersion phaseVersion, boolean resumeRelease) {
        // The release is loaded under the lock and handed to the phase service with the ids;
        // resumeRelease decides whether it keeps running afterwards.
        return inRelease(releaseId, () -> phaseService.restartPhases(releaseId, phaseId, taskId, phaseVersion, resumeRelease, releaseRepository.findById(releaseId)));
    }

    public Phase addPhase(String releaseId) {
        return inRelease(releaseId, () -> phaseService.create(releaseId));
    }

    public Phase addPhase(String releaseId, Phase phase, Integer position) {
        return inRelease(releaseId, () -> phaseService.create(releaseId, phase, position));
    }

    public Phase updatePhase(String phaseId, Phase phase) {
        // The phase id alone selects the lock, since inRelease derives the release from it.
        return inRelease(phaseId, () -> phaseService.update(phaseId, phase));
    }

    public Phase copyPhase(String releaseId, String phaseId, int targetPosition) {
        return inRelease(releaseId, () -> phaseService.copyPhase(releaseRepository.findById(releaseId), phaseId, targetPosition));
    }

    public Phase duplicatePhase(String releaseId, String phaseId) {
        // releaseId only selects the lock; the phase service gets just the phase id.
        return inRelease(releaseId, () -> phaseService.duplicatePhase(phaseId));
    }

    public Phase movePhase(String releaseId, MovementIndexes movementIndexes) {
        return inRelease(releaseId, () -> phaseService.movePhase(releaseRepository.findById(releaseId), movementIndexes));
    }

    public void deletePhase(String phaseId) {
        inRelease(phaseId, () -> phaseService.delete(phaseId));
    }

    // Planning tasks

    public Task createTask(String containerId, Task task) {
        // The container's own id selects the release lock.
        return inRelease(containerId, () -> taskService.create(containerId, task));
    }

    public Task createTask(String containerId, Task task, Integer position) {
        return inRelease(containerId, () -> taskService.create(containerId, task, position));
    }

    public Task updateTask(String taskId, Task task, Set<TaskUpdateDirective> updateDirectives) {
        return updateTask(taskId, task, updateDirectives, false);
    }

    public Task updateTask(String taskId, Task task, Set<TaskUpdateDirective> updateDirectives, boolean overrideLock) {
        return inRelease(taskId, () -> taskService.updateTaskWith(taskId, task, updateDirectives, overrideLock));
    }

    public Task changeTaskType(String taskId, Type newType) {
        return inRelease(taskId, () -> taskService.changeTaskType(taskId, newType));
    }

    /** Copies the task into the container, which may be in another release (the target release is the one locked). */
    public Task copyTask(String taskId, String targetContainerId, int targetPosition) {
        return inRelease(targetContainerId, () -> taskService.copyTask(taskId, targetContainerId, targetPosition));
    }

    public Task duplicateTask(String releaseId, String originTaskId) {
        return inRelease(releaseId, () -> taskService.duplicateTask(originTaskId));
    }

    public Task moveTask(String releaseId, MovementIndexes movementIndexes) {
        return inRelease(releaseId, () -> taskService.moveTask(movementIndexes));
    }

    public void deleteTask(String taskId) {
        inRelease(taskId, () -> taskService.delete(taskId));
    }

    public List<String> deleteTasks(List<String> taskIds) {
        // bulk takes a Function, so a change with no result returns null; only a thrown exception
        // keeps an id out of the result.
        return bulk(taskIds, taskId -> {
            taskService.delete(taskId);
            return null;
        });
    }

    // Running tasks

    public Task completeTask(String taskId, String comment) {
        return inRelease(taskId, () -> taskService.completeTask(taskId, comment));
    }

    public List<String> completeTasks(List<String> taskIds, String comment) {
        return bulk(taskIds, taskId -> taskService.completeTask(taskId, comment));
    }

    public Task skipTask(String taskId, String comment, User user) {
        return inRelease(taskId, () -> taskService.skipTask(taskId, comment, user));
    }

    /** Skips the tasks last to first (the order of TaskService.skipTasks), returning their ids in that order. */
    public List<String> skipTasks(List<String> taskIds, String comment, User user) {
        // Lists.reverse is a reversed view, so [a, b, c] is tried c, b, a and, if b fails, [c, a]
        // is returned.
        return bulk(Lists.reverse(taskIds), taskId -> taskService.skipTask(taskId, comment, user));
    }

    public Task failTaskManually(String taskId, String comment) {
        return inRelease(taskId, () -> {
            // failTask's own result is not returned; the task is read again in the same
            // transaction so the caller sees its state after failing.
            taskService.failTask(taskId, comment);
            return taskService.findById(taskId);
        });
    }

    public List<String> failTasksManually(List<String> taskIds, String comment) {
        return bulk(taskIds, taskId -> taskService.failTask(taskId, comment));
    }

    public Task abortTask(String taskId, String comment) {
        return inRelease(taskId, () -> taskService.abortTask(taskId, comment));
    }

    public List<String> abortTasks(List<String> taskIds, String comment) {
        return bulk(taskIds, taskId -> taskService.abortTask(taskId, comment));
    }

    public Task retryTask(String taskId, String comment) {
        return inRelease(taskId, () -> {
            taskService.retryTask(taskId, comment);
            return taskService.findById(taskId);
        });
    }

    public List<String> retryTasks(List<String> taskIds, String comment) {
        // Each retry runs under its own lock and transaction.
        return bulk(taskIds, taskId -> taskService.retryTask(taskId, comment));
    }

    /** Starts a pending task now. */
    public Task startTask(String taskId, String comment) {
        return inRelease(taskId, () -> taskService.startPendingTask(taskId, comment));
    }

    public Task startTaskWithInput(String taskId, List<Variable> variables) {
        return inRelease(taskId, () -> taskService.startWithInput(taskId, variables));
    }

    public Task reopenTask(String taskId, String comment) {
        return inRelease(taskId, () -> taskService.reopenTask(taskId, comment));
    }

    public List<String> reopenTasks(List<String> taskIds, String comment) {
        return bulk(taskIds, taskId -> taskService.reopenTask(taskId, comment));
    }

    /** Completes or skips the task without waiting (for the executors of automated tasks). */
    public void markTaskAsDoneAsync(TaskStatus targetStatus, String taskId, String comment, User user) {
        // inRelease runs on the executor thread, so the caller returns before the lock is even
        // taken; the release id is derived from the task id again for the lookup.
        async(() -> inRelease(taskId, () -> {
            executionService.markTaskAsDone(releaseRepository.findById(Ids.releaseIdFrom(taskId)), targetStatus, taskId, comment, user);
            return null;
        }));
    }

    /** Fails the task without waiting (for the executors of automated tasks). */
    public void failTaskAsync(String taskId, String comment, User user) {
        async(() -> inRelease(taskId, () -> {
            Release release = releaseRepository.findById(Ids.releaseIdFrom(taskId));
            Task task = release.getTask(taskId);
            // A task missing from its release throws, which rolls the transaction back and is
            // logged at error by async.
            if (task == null) {
                throw new NotFoundException("Task [%s] not found", taskId);
            }
            executionService.fail(task, comment, user);
            return null;
        }));
    }

    /** Moves the task running the execution from one status to the next (its check or failure handler starts or ends). */
    public void changeRunningStatus(String taskId, String executionId, TaskStatus from, TaskStatus to) {
        // Runs on the calling thread and waits, unlike the other two methods called by task
        // executors.
        inRelease(taskId, () -> executionService.changeRunningStatus(taskId, executionId, from, to));
    }

    /** Saves the variables the running script changed so far, against the task's release. */
    public void saveScriptResults(String taskId, DefaultScriptService.ScriptTaskResults results) {
        inRelease(taskId, () -> {
            // The task is taken from its release as loaded in this transaction; a missing one
            // throws before any result is resolved.
            Task task = releaseRepository.findById(Ids.releaseIdFrom(taskId)).getTask(taskId);
            if (task == null) {
                throw new NotFoundException("Task [%s] not found", taskId);
            }
            // The events of the resolved operations are published while the lock is held and
            // before the transaction commits.
            XLReleaseOperations.publishEvents(scriptResultsService.resolveScriptTaskResults(task, results).getOperations(), eventBus);
        });
    }

    // Assignment, variables of a task, locks

    public Task reassignTaskToOwner(String taskId, String newOwner) {
        return inRelease(taskId, () -> taskService.reassignToOwner(taskId, newOwner));
    }

    public void reassignTaskToTeam(String taskId, String newTeam) {
        inRelease(taskId, () -> {
            // The task is loaded without decoration and given to applyNewTeam; null is returned
            // because there is no result to pass back.
            taskService.applyNewTeam(newTeam, taskService.getTaskWithoutDecoration(taskId));
            return null;
        });
    }

    public List<String> reassignTasks(List<String> taskIds, String newTeam, String newOwner) {
        return bulk(taskIds, taskId -> {
            // The service's bulk method is called with one id so each task gets its own lock and
            // transaction; an empty answer becomes IllegalStateException, so bulk leaves the id
            // out.
            Preconditions.checkState(!taskService.reassignTasks(List.of(taskId), newTeam, newOwner).isEmpty(), "Task [%s] not reassigned", taskId);
            return null;
        });
    }

    public Task updateTaskVariables(String taskId, List<Variable> variables, DateTime modifiedAt, Set<TaskUpdateDirective> updateDirectives) {
        return inRelease(taskId, () -> taskService.updateTaskVariables(taskId, variables, modifiedAt, updateDirectives));
    }

    public void lockTask(String taskId) {
        inRelease(taskId, () -> taskService.lockTask(taskId));
    }

    public void unlockTask(String taskId) {
        inRelease(taskId, () -> taskService.unlockTask(taskId));
    }

    /** Runs a command on a task: the watcher commands answer the task's watchers after the change. */
    public Object executeCommand(String taskId, Object command) {
        // Checked before locking, so an unknown command fails without touching the release.
        if (!(command instanceof TaskWatcherExecutionActorMessages.WatcherCommand watcherCommand)) {
            throw new IllegalArgumentException("Unknown task command " + command);
        }
        return inRelease(taskId, () -> {
            Release release = releaseRepository.findById(Ids.releaseIdFrom(taskId));
            Task task = release.getTask(taskId);
            if (task == null) {
                throw new NotFoundException("Task [%s] not found", taskId);
            }
            // The clone keeps the state before the change; it is passed as the previous state to
            // update and to the event, which would otherwise see two equal releases.
            Release original = CiCloneHelper.cloneCi(release);
            task.setWatchers(watcherCommand.apply(task.getWatchers()));
            releaseRepository.update(original, release);
            eventBus.publish(new TaskUpdatedEvent(original.getTask(taskId), task));
            // The caller gets the watchers as they are after the command.
            return task.getWatchers();
        });
    }

    // Gates: dependencies and conditions

    public Dependency createDependency(String gateId, String targetIdOrVariable) {
        return inRelease(gateId, () -> changeGate(gateId, gate -> {
            Dependency dependency = new Dependency();
            // The id is made under the gate id, so Ids.getParentId of the dependency id later
            // leads back to this gate.
            dependency.setId(ciIdService.getUniqueId(Type.valueOf(Dependency.class), gateId));
            dependency.setTargetId(targetIdOrVariable);
            gate.getDependencies().add(dependency);
            return dependency;
        }));
    }

    public Dependency updateDependency(String releaseId, String dependencyId, String targetIdOrVariable) {
        return inRelease(releaseId, () -> changeGate(Ids.getParentId(dependencyId), gate -> {
            Dependency dependency = dependencyOf(gate, dependencyId);
            dependency.setTargetId(targetIdOrVariable);
            // Only the target id or variable stays set; the target object of the previous value is
            // cleared.
            dependency.setTarget(null);
            return dependency;
        }));
    }

    /** As updateDependency, refused when the gate changed after modifiedAt. */
    public Dependency updateDependencyVersioned(String releaseId, String dependencyId, String targetIdOrVariable, DateTime modifiedAt) {
        return inRelease(releaseId, () -> {
            // The check runs under the same lock before the update; the nested updateDependency
            // takes the reentrant lock again and joins this transaction.
            taskConcurrencyService.checkConcurrentModification(releaseRepository.findById(releaseId).getTask(Ids.getParentId(dependencyId)), modifiedAt);
            return updateDependency(releaseId, dependencyId, targetIdOrVariable);
        });
    }

    public void deleteDependency(String releaseId, String dependencyId) {
        inRelease(releaseId, () -> changeGate(Ids.getParentId(dependencyId), gate -> {
            Dependency dependency = dependencyOf(gate, dependencyId);
            // The instance found by id is removed, so an unknown id fails in dependencyOf before
            // the list changes.
            gate.getDependencies().remove(dependency);
            return dependency;
        }));
    }

    public GateCondition createGateCondition(String gateId) {
        return inRelease(gateId, () -> gateConditionService.create(gateId));
    }

    public GateCondition updateGateCondition(String conditionId, GateCondition condition) {
        return inRelease(conditionId, () -> gateConditionService.update(conditionId, condition));
    }

    public GateCondition updateGateConditionVersioned(String conditionId, GateCondition condition, DateTime modifiedAt) {
        return inRelease(conditionId, () -> gateConditionService.update(conditionId, condition, modifiedAt));
    }

    public void deleteGateCondition(String conditionId) {
        inRelease(conditionId, () -> gateConditionService.delete(conditionId));
    }

    // Attachments

    /** Records an attachment whose content is stored already (see UploadService). */
    public Attachment createAttachmentOnRelease(String releaseId, Attachment attachment) {
        return inRelease(releaseId, () -> {
            // The release is loaded under the lock; the attachment object passed in is returned to
            // the caller.
            attachmentService.createAttachmentOnReleaseFromActor(releaseRepository.findById(releaseId), attachment);
            return attachment;
        });
    }

    public Attachment createAttachmentOnTask(String taskId, Attachment attachment) {
        return inRelease(taskId, () -> {
            attachmentService.createAttachmentOnTaskFromActor(releaseRepository.findById(Ids.releaseIdFrom(taskId)), taskId, attachment);
            return attachment;
        });
    }

    public void deleteAttachment(String releaseId, String attachmentId) {
        inRelease(releaseId, () -> attachmentService.deleteAttachment(releaseId, attachmentId));
    }

    public void deleteAttachmentFromTask(String releaseId, String taskId, String attachmentId) {
        inRelease(releaseId, () -> attachmentService.deleteAttachmentFromTask(releaseId, taskId, attachmentId));
    }

    // Variables of a release

    public Variable createVariable(Variable variable, String releaseId) {
        return inRelease(releaseId, () -> variableService.addVariable(releaseRepository.findById(releaseId), variable));
    }

    public Variable updateVariable(String variableId, Variable variable) {
        return inRelease(variableId, () -> {
            String releaseId = Ids.releaseIdFrom(variableId);
            Release release = releaseRepository.findById(releaseId);
            // Called only for its NotFoundException, so an unknown id fails before anything
            // changes.
            variableOf(release, variableId);
            List<Variable> variables = new ArrayList<>(release.getVariables());
            // The variable takes the place of the one with that id, keeping the order: [a, b, c]
            // with b replaced gives [a, b', c]; the result is looked up again in the release the
            // service returns.
            variables.replaceAll(existing -> variableId.equals(existing.getId()) ? variable : existing);
            return variableOf(releaseService.updateVariables(releaseId, variables), variableId);
        });
    }

    public Release updateVariables(String releaseId, List<Variable> variables) {
        return inRelease(releaseId, () -> releaseService.updateVariables(releaseId, variables));
    }

    /** Gives the variable its new key; the texts of the release that used the old key use the new one. */
    public Variable renameVariable(String variableId, Variable variable) {
        return inRelease(variableId, () -> {
            Release release = releaseRepository.findById(Ids.releaseIdFrom(variableId));
            Variable existing = variableOf(release, variableId);
            // Checked after the lookup, so an unknown id reports not found rather than the release
            // status.
            Preconditions.checkArgument(release.isUpdatable(), "Can't rename a variable of release '%s' because it is %s.", release.getTitle(), release.getStatus());
            // The references are rewritten on the same loaded release object that is later passed
            // to updateReleaseVariables.
            replaceReferences(release, existing.getKey(), variable.getKey());
            // The new variable takes over the old id so that variableOf finds it in the updated
            // release.
            variable.setId(variableId);
            List<Variable> variables = new ArrayList<>(release.getVariables());
            variables.replaceAll(other -> variableId.equals(other.getId()) ? variable : other);
            return variableOf(variableService.updateReleaseVariables(release, variables), variableId);
        });
    }

    /** Removes a variable that nothing uses any more. */
    public void deleteVariable(String variableId) {
        inRelease(variableId, () -> {
            Release release = releaseRepository.findById(Ids.releaseIdFrom(variableId));
            Variable variable = variableOf(release, variableId);
            // A variable still in use makes IllegalArgumentException and leaves the release
            // unchanged.
            Preconditions.checkArgument(!release.isVariableUsed(variable), "Variable '%s' is still used. Replace it before you try to delete it.", variable.getKey());
            List<Variable> variables = new ArrayList<>(release.getVariables());
            variables.removeIf(existing -> variableId.equals(existing.getId()));
            return variableService.updateReleaseVariables(release, variables);
        });
    }

    /**
     * Puts the replacement where the variable is used and removes the variable: another variable
     * (the variable is renamed to it when the release has no variable of that key) or a value.
     */
    public void replaceVariable(Variable variable, VariableOrValue replacement) {
        inRelease(variable.getId(), () -> {
            Release release = releaseRepository.findById(Ids.releaseIdFrom(variable.getId()));
            Variable existing = variableOf(release, variable.getId());
            List<Variable> variables = new ArrayList<>(release.getVariables());
            boolean keep = false;
            if (replacement.getVariable() != null && !replacement.getVariable().isEmpty()) {
                // Only the first variable that collectVariables yields from the replacement text
                // is used, stripped of its syntax; a text holding no variable makes next throw.
                String key = VariableHelper.withoutVariableSyntax(VariableHelper.collectVariables(replacement.getVariable()).iterator().next());
                replaceReferences(release, existing.getKey(), key);
                // keep is decided after the rewrite: with no variable of the new key in the
                // release, the old variable is renamed and kept so the rewritten references
                // resolve; otherwise it is dropped, e.g. ${a} replaced by an existing ${b} leaves
                // only b.
                keep = !release.getVariablesByKeys().containsKey(key);
                if (keep) {
                    existing.setKey(key);
                }
            } else {
                // With no variable given, the value is written wherever the variable was
                // referenced.
                replaceReferencesByValue(release, existing.getKey(), replacement.getValue());
            }
            if (!keep) {
                variables.removeIf(other -> existing.getId().equals(other.getId()));
            }
            return variableService.updateReleaseVariables(release, variables);
        });
    }

    // Teams

    public void updateTeams(String releaseId, List<Team> teams) {
        inRelease(releaseId, () -> teamService.updateTeams(releaseId, teams));
    }

    // Helpers

    /** Runs the change of the release that holds the id (a release, or what is in one). */
    private <T> T inRelease(String id, Supplier<T> change) {
        // The lock key is the release id, so ids of a phase, task, gate or variable in one release
        // share one lock.
        Lock lock = releaseLocks.getUnchecked(Ids.releaseIdFrom(id));
        // The lock is taken before execute and released after it returns, so commit or rollback
        // happens while it is held.
        lock.lock();
        try {
            // A RuntimeException from the change rolls the transaction back and propagates; the
            // finally block still releases the lock.
            return transaction.execute(status -> change.get());
        } finally {
            lock.unlock();
        }
    }

    private void inRelease(String id, Runnable change) {
        inRelease(id, () -> {
            change.run();
            return null;
        });
    }

    /**
     * Ids are handled in order, each under its own lock and transaction; an empty list gives an
     * empty result.
     */
    private List<String> bulk(List<String> ids, Function<String, ?> change) {
        List<String> changed = new ArrayList<>();
        for (String id : ids) {
            try {
                inRelease(id, () -> change.apply(id));
                changed.add(id);
            } catch (RuntimeException e) {
                logger.debug("[{}] not changed: {}", id, e.getMessage());
            }
        }
        return changed;
    }

    private void async(Runnable work) {
        // DelegatingSecurityContextRunnable captures the submitting thread's security context when
        // it is built and sets it on the executor thread for the run.
        auxiliaryExecutor.submit(new DelegatingSecurityContextRunnable(() -> {
            try {
                work.run();
            } catch (RuntimeException e) {
                // Only logged: the caller returned long before, and errors that are not
                // RuntimeException are not caught here.
                logger.error("Background change of a release failed", e);
            }
        }));
    }

    /** Changes a gate that may still be edited, stores its release and tells the gate was updated. */
    private <T> T changeGate(String gateId, Function<GateTask, T> change) {
        Release release = releaseRepository.findById(Ids.releaseIdFrom(gateId));
        // A missing task and a task that is not a gate both give NotFoundException.
        if (!(release.getTask(gateId) instanceof GateTask gate)) {
            throw new NotFoundException("Gate [%s] not found", gateId);
        }
        // The gate's state is checked before cloning, so a refused change makes no copy and stores
        // nothing.
        Preconditions.checkArgument(gate.isUpdatable(), "Gate '%s' can't be changed because it is %s.", gate.getTitle(), gate.getStatus());
        Release original = CiCloneHelper.cloneCi(release);
        T result = change.apply(gate);
        // The modification details are set after the change and before storing, so the stored gate
        // carries them.
        taskConcurrencyService.updateLastModifiedDetails(gate);
        releaseRepository.update(original, release);
        eventBus.publish(new TaskUpdatedEvent(original.getTask(gateId), gate));
        return result;
    }

    /**
     * Fails with NotFoundException when the gate has no dependency of that id.
     */
    private static Dependency dependencyOf(GateTask gate, String dependencyId) {
        return gate.getDependencies().stream()
                .filter(dependency -> dependencyId.equals(dependency.getId()))
                .findFirst()
                .orElseThrow(() -> new NotFoundException("Dependency [%s] not found", dependencyId));
    }

    private static Variable variableOf(Release release, String variableId) {
        return release.getVariableById(variableId).orElseThrow(() -> new NotFoundException("Variable [%s] not found", variableId));
    }

    /** Replaces ${oldKey} by ${newKey} in the texts of the release, its phases and its tasks, and in their variable mappings. */
    private static void replaceReferences(Release release, String oldKey, String newKey) {
        String oldReference = "${" + oldKey + "}";
        String newReference = "${" + newKey + "}";
        List<PlanItem> items = new ArrayList<>();
        items.add(release);
        items.addAll(release.getPhases());
        items.addAll(release.getAllTasks());
        for (PlanItem item : items) {
            for (PropertyDescriptor property : item.getType().getDescriptor().getPropertyDescriptors()) {
                // Only visible string properties holding the exact reference are rewritten: with
                // env renamed to stage, "Deploy ${env} now" becomes "Deploy ${stage} now", while
                // ${env2} is left alone because the closing brace must match.
                if (property.getKind() == PropertyKind.STRING && !property.isHidden() && property.get(item) instanceof String text && text.contains(oldReference)) {
                    property.set(item, text.replace(oldReference, newReference));
                }
            }
            Map<String, String> mapping = item.getVariableMapping();
            // A mapping is changed only when its whole value is the reference; a value that merely
            // contains it stays as it is.
            mapping.replaceAll((name, reference) -> reference.equals(oldReference) ? newReference : reference);
        }
    }

    /** Puts the value in place of the references to the variable: in texts as text, in mapped properties as it is. */
    private static void replaceReferencesByValue(Release release, String key, Object value) {
        String reference = "${" + key + "}";
        List<PlanItem> items = new ArrayList<>();
        items.add(release);
        items.addAll(release.getPhases());
        items.addAll(release.getAllTasks());
        for (PlanItem item : items) {
            for (PropertyDescriptor property : item.getType().getDescriptor().getPropertyDescriptors()) {
                if (property.getKind() == PropertyKind.STRING && !property.isHidden() && property.get(item) instanceof String text && text.contains(reference)) {
                    // A null value becomes empty text; value 3 turns "x=${n}" into "x=3".
                    property.set(item, text.replace(reference, value == null ? "" : String.valueOf(value)));
                }
            }
            Map<String, String> mapping = item.getVariableMapping();
            mapping.entrySet().removeIf(entry -> {
                // An entry whose key names no property, or whose value is not exactly the
                // reference, is kept.
                PropertyDescriptor mapped = item.getType().getDescriptor().getPropertyDescriptor(entry.getKey());
                if (mapped == null || !reference.equals(entry.getValue())) {
                    return false;
                }
                // The mapped property gets the value object itself, not text, and removing the
                // entry stops it from pointing at the variable.
                mapped.set(item, value);
                return true;
            });
        }
    }
}
