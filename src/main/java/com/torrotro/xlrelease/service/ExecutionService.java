package com.torrotro.xlrelease.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.domain.ParallelGroup;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PreconditionType;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskContainer;
import com.torrotro.xlrelease.domain.TaskGroup;
import com.torrotro.xlrelease.domain.events.PhaseUpdatedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseUpdatedEvent;
import com.torrotro.xlrelease.domain.events.TaskUpdatedEvent;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.tasks.TaskExecutor;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.scheduler.WorkManager;
import com.torrotro.xlrelease.script.TaskSoftReference;
import com.torrotro.xlrelease.user.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.concurrent.DelegatingSecurityContextRunnable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * The state machine of a running release. Each transition changes the release in memory (tasks,
 * the phase and the release itself), moves the release on as far as it goes without someone
 * acting, stores the release document once and then publishes an update event for each task, phase
 * and release whose status changed. The transitions work on the release as stored, read again by
 * its id.
 *
 * <p>How a release moves on: the phases run one after the other, the tasks of a phase and of a
 * sequential group one after the other, the tasks of a parallel group together (a task waits for
 * the tasks linked to it). A task reached by the release starts: a task group runs its tasks; a
 * task asking for variables without a value waits for input; a task that waits for its scheduled
 * start date is pending until then; a task with a precondition has it evaluated first; any other
 * task is in progress (automated tasks are given an
 * execution id; running their work is not part of this state machine, which hands the started
 * tasks that have an executor to it). A task done in advance is
 * finished when the release reaches it. A phase completes when its tasks are done, the release when
 * its phases are. A failed task makes its phase and its release failed (failing while other tasks
 * of the phase still run), unless the release aborts on failure.
 */
@Service
public class ExecutionService {
    private final ReleaseRepository releaseRepository;
    private final CommentService commentService;
    private final XLReleaseEventBus eventBus;

    private WorkManager workManager;
    private TaskRepository taskRepository;
    private List<TaskExecutor<?>> taskExecutors = List.of();

    public ExecutionService(ReleaseRepository releaseRepository, CommentService commentService, XLReleaseEventBus eventBus) {
        this.releaseRepository = releaseRepository;
        this.commentService = commentService;
        this.eventBus = eventBus;
    }

    /**
     * The executors of the tasks that have one (gates...): once a transition that started such a
     * task is committed, its executor runs it on the work manager. Without them the started tasks
     * wait for someone to act. Lazy: executors change releases through the actor layer, which uses
     * this service.
     */
    @Autowired
    public void setTaskExecutors(WorkManager workManager, TaskRepository taskRepository, @Lazy List<TaskExecutor<?>> taskExecutors) {
        this.workManager = workManager;
        this.taskRepository = taskRepository;
        this.taskExecutors = taskExecutors;
    }

    // Release transitions

    public Release startRelease(String releaseId) {
        Release release = releaseRepository.findById(releaseId);
        Preconditions.checkState(release.getStatus() == ReleaseStatus.PLANNED,
                "Only planned releases may be started. Current status of release '%s' is: %s", release.getTitle(), release.getStatus());
        return transition(release, () -> {
            release.setStatus(ReleaseStatus.IN_PROGRESS);
            release.setStartDate(new Date());
            advance(release);
        });
    }

    public Release abortRelease(String releaseId, String abortComment) {
        Release release = releaseRepository.findById(releaseId);
        Preconditions.checkArgument(!release.isTemplate(), "Templates can't be aborted.");
        Preconditions.checkArgument(!release.isDefunct(), "Release '%s' can't be aborted because it is %s.", release.getTitle(), release.getStatus());
        return transition(release, () -> abort(release, abortComment));
    }

    /** Resumes a paused release: it moves on from where it stopped. */
    public Release resume(String releaseId) {
        Release release = releaseRepository.findById(releaseId);
        Preconditions.checkArgument(release.getStatus() == ReleaseStatus.PAUSED,
                "Only paused releases may be resumed. Current status of release '%s' is: %s", release.getTitle(), release.getStatus());
        return transition(release, () -> {
            release.setStatus(ReleaseStatus.IN_PROGRESS);
            advance(release);
        });
    }

    // Task transitions

    /** Completes or skips the task, now or in advance; a task done now moves the release on. */
    public void markTaskAsDone(Release release, TaskStatus targetStatus, String taskId, String comment, User user) {
        Preconditions.checkArgument(targetStatus.isOneOf(TaskStatus.COMPLETED, TaskStatus.COMPLETED_IN_ADVANCE, TaskStatus.SKIPPED, TaskStatus.SKIPPED_IN_ADVANCE),
                "A task can't be marked as done with status %s", targetStatus);
        Release stored = stored(release.getId());
        Task task = taskOf(stored, taskId);
        transition(stored, () -> {
            addComment(task, comment, user);
            if (targetStatus.isOneOf(TaskStatus.COMPLETED_IN_ADVANCE, TaskStatus.SKIPPED_IN_ADVANCE)) {
                task.setStatus(targetStatus);
            } else {
                finish(task, targetStatus);
                advance(stored);
            }
        });
    }

    public void fail(Task taskToChange, String comment, User user) {
        Release release = stored(taskToChange.getId());
        Task task = taskOf(release, taskToChange.getId());
        // a task that stopped running meanwhile (failed or done already) is not failed again
        if (!task.isActive() || task.isFailed() || task.isFailureHandlerInProgress()) {
            return;
        }
        transition(release, () -> {
            addComment(task, comment, user);
            failTask(task);
        });
    }

    /**
     * The running task moves from one status to the next: its check is over (it runs), its facet
     * check starts, or its failure handler is over (it is failed). A task no longer in the first
     * status, or running another execution, is left as it is.
     */
    public void changeRunningStatus(String taskId, String executionId, TaskStatus from, TaskStatus to) {
        Release release = stored(taskId);
        Task task = taskOf(release, taskId);
        if (task.getStatus() != from || !Objects.equals(task.getExecutionId(), executionId)) {
            return;
        }
        transition(release, () -> {
            if (to == TaskStatus.FAILED) {
                setFailed(task);
            } else {
                task.setStatus(to);
                advance(release);
            }
        });
    }

    /** Stops the work of a running task (a script, a container task, a check): the task fails. */
    public void abortTask(Task taskToChange, String comment) {
        Release release = stored(taskToChange.getId());
        Task task = taskOf(release, taskToChange.getId());
        transition(release, () -> {
            addComment(task, comment, User.AUTHENTICATED_USER);
            failTask(task);
        });
    }

    /** A task done in advance is planned again. */
    public void reopenTask(Task taskToChange, String comment) {
        Release release = stored(taskToChange.getId());
        Task task = taskOf(release, taskToChange.getId());
        transition(release, () -> {
            addComment(task, comment, User.AUTHENTICATED_USER);
            task.setStatus(TaskStatus.PLANNED);
            task.setEndDate(null);
            advance(release);
        });
    }

    /** Runs a failed task again: it starts over, and the release is no longer failed because of it. */
    public void retry(Task taskToChange, String comment) {
        Release release = stored(taskToChange.getId());
        Task task = taskOf(release, taskToChange.getId());
        transition(release, () -> {
            addComment(task, comment, User.AUTHENTICATED_USER);
            // The failed tasks (of a group: the failed tasks in it) are planned again; the release,
            // which had reached them, starts them again as it moves on.
            for (Task failed : task.getAllTasks()) {
                if (failed.isFailed() || failed.isFailureHandlerInProgress()) {
                    failed.setStatus(TaskStatus.PLANNED);
                    failed.setEndDate(null);
                    failed.setExecutionId(null);
                }
            }
            advance(release);
        });
    }

    /** Starts a pending task now, without waiting for its scheduled start date. */
    public void startPendingTask(String taskId, Release release, String comment, User user) {
        Release stored = stored(release.getId());
        Task task = taskOf(stored, taskId);
        Preconditions.checkArgument(task.isPending(), "Only pending tasks can be started. Task '%s' is %s.", task.getTitle(), task.getStatus());
        transition(stored, () -> {
            addComment(task, comment, user);
            startNow(task);
            advance(stored);
        });
    }

    /** Gives values to the variables a task waits for, then starts it. */
    public Task startWithInput(String taskId, List<Variable> variables) {
        Release release = releaseRepository.findById(Ids.releaseIdFrom(taskId));
        Task task = taskOf(release, taskId);
        Preconditions.checkArgument(task.getStatus() == TaskStatus.WAITING_FOR_INPUT,
                "Task '%s' is not waiting for input: it is %s.", task.getTitle(), task.getStatus());
        transition(release, () -> {
            Map<String, Variable> byKey = release.getVariablesByKeys();
            for (Variable input : variables) {
                Variable variable = input.getId() != null ? release.getVariableById(input.getId()).orElse(byKey.get(input.getKey())) : byKey.get(input.getKey());
                if (variable == null) {
                    throw new NotFoundException("Variable [%s] not found in release [%s]", input.getId() != null ? input.getId() : input.getKey(), release.getId());
                }
                variable.setUntypedValue(input.getValue());
            }
            start(task);
            advance(release);
        });
        return release.getTask(taskId);
    }

    // The work shared with the phase restart

    /**
     * Runs the change on the release, moves it on and stores it once, then publishes the events of
     * what changed status. Returns the release.
     */
    Release transition(Release release, Runnable change) {
        Release original = CiCloneHelper.cloneCi(release);
        change.run();
        refreshFailureStatus(release);
        releaseRepository.update(original, release);
        publishChanges(original, release);
        executeStartedTasks(original, release);
        return release;
    }

    /** Moves the release on as far as it goes without someone acting; only a running release moves. */
    void advance(Release release) {
        if (!release.isActive()) {
            return;
        }
        while (true) {
            Phase phase = release.getCurrentPhase();
            if (phase == null) {
                phase = release.getPhases().stream().filter(Phase::isPlanned).findFirst().orElse(null);
                if (phase == null) {
                    release.setStatus(ReleaseStatus.COMPLETED);
                    release.setEndDate(new Date());
                    return;
                }
                phase.setStatus(PhaseStatus.IN_PROGRESS);
                phase.setStartDate(new Date());
            }
            if (!runSequentially(phase)) {
                return;
            }
            phase.setStatus(PhaseStatus.COMPLETED);
            phase.setEndDate(new Date());
        }
    }

    /** Aborts the release and everything in it that is not done. */
    void abort(Release release, String abortComment) {
        Date now = new Date();
        for (Task task : release.getAllTasks()) {
            if (!task.getStatus().isDone()) {
                if (task.isActive()) {
                    task.setEndDate(now);
                }
                task.setStatus(TaskStatus.ABORTED);
                task.setExecutionId(null);
            }
        }
        for (Phase phase : release.getPhases()) {
            if (!phase.isDefunct()) {
                if (phase.isActive()) {
                    phase.setEndDate(now);
                }
                phase.setStatus(PhaseStatus.ABORTED);
            }
        }
        release.setStatus(ReleaseStatus.ABORTED);
        release.setAbortComment(abortComment);
        release.setEndDate(now);
    }

    /** Finishes an active task (and what a group holds that is not done) with the status. */
    void finish(Task task, TaskStatus status) {
        Date now = new Date();
        for (Task inner : task.getAllTasks()) {
            if (inner != task && !inner.getStatus().isDone()) {
                inner.setStatus(status);
                inner.setEndDate(now);
            }
        }
        if (task.getStartDate() == null) {
            task.setStartDate(now);
        }
        task.setStatus(status);
        task.setEndDate(now);
        task.setExecutionId(null);
    }

    // The steps

    private void failTask(Task task) {
        // a task aborted while its failure handler runs is failed (the handler stops)
        if (task.isFailureHandlerInProgress()) {
            setFailed(task);
            return;
        }
        task.setFailuresCount(task.getFailuresCount() + 1);
        // a task with its failure handler enabled runs the handler first (an execution of its own), which may skip or retry it
        if (task.isTaskFailureHandlerEnabled() && task.isFailureHandlerEnabled()) {
            task.setStatus(TaskStatus.FAILURE_HANDLER_IN_PROGRESS);
            task.setExecutionId(UUID.randomUUID().toString());
        } else {
            setFailed(task);
        }
    }

    private void setFailed(Task task) {
        task.setStatus(TaskStatus.FAILED);
        task.setExecutionId(null);
        Release release = task.getRelease();
        if (release.isAbortOnFailure()) {
            abort(release, String.format("Release aborted because task '%s' failed", task.getTitle()));
        }
    }

    /** Runs the tasks one after the other; true when all are done. */
    private boolean runSequentially(TaskContainer container) {
        for (Task task : container.getTasks()) {
            if (!moveOn(task)) {
                return false;
            }
        }
        return true;
    }

    /** Runs the tasks together, each once the tasks linked to it are done; true when all are done. */
    private boolean runInParallel(ParallelGroup group) {
        boolean moved = true;
        while (moved) {
            moved = false;
            for (Task task : group.getTasks()) {
                TaskStatus before = task.getStatus();
                if (task.isPlanned() && !linkSourcesDone(group, task)) {
                    continue;
                }
                moveOn(task);
                moved |= before != task.getStatus();
            }
        }
        return group.getTasks().stream().allMatch(task -> task.getStatus().isDone());
    }

    /** Starts or finishes the task as far as it goes on its own; true when it is done. */
    private boolean moveOn(Task task) {
        if (task.isDoneInAdvance()) {
            finish(task, task.getStatus() == TaskStatus.COMPLETED_IN_ADVANCE ? TaskStatus.COMPLETED : TaskStatus.SKIPPED);
        }
        if (task.getStatus().isDone()) {
            return true;
        }
        if (task.isPlanned()) {
            start(task);
        }
        if (task instanceof TaskGroup group && task.getStatus() == TaskStatus.IN_PROGRESS) {
            boolean done = group instanceof ParallelGroup parallelGroup ? runInParallel(parallelGroup) : runSequentially(group);
            if (done) {
                finish(group, TaskStatus.COMPLETED);
                return true;
            }
        }
        return false;
    }

    private boolean linkSourcesDone(ParallelGroup group, Task task) {
        Map<String, Task> tasksById = group.getTasks().stream().collect(Collectors.toMap(Task::getId, Function.identity(), (a, b) -> a));
        return group.getLinks().stream()
                .filter(link -> link.getTarget() != null && Objects.equals(link.getTarget().getId(), task.getId()))
                .map(link -> link.getSource() == null ? null : tasksById.get(link.getSource().getId()))
                .allMatch(source -> source == null || source.getStatus().isDone());
    }

    /** The task has been reached: it waits for input, for its start date, or starts. */
    private void start(Task task) {
        if (!(task instanceof TaskGroup)) {
            boolean waitsForInput = task.getInputVariables().stream().anyMatch(variable -> variable.getRequiresValue() && variable.isValueEmpty());
            if (waitsForInput) {
                task.setStatus(TaskStatus.WAITING_FOR_INPUT);
                return;
            }
            Date scheduledStart = task.getScheduledStartDate();
            if (task.isWaitForScheduledStartDate() && scheduledStart != null && scheduledStart.after(new Date())) {
                task.setStatus(TaskStatus.PENDING);
                return;
            }
        }
        startNow(task);
    }

    /** A task with a precondition has it evaluated first (a PRECONDITION job, as an execution of the task). */
    private void startNow(Task task) {
        boolean precondition = task.getPreconditionType() == PreconditionType.JYTHON && task.getPrecondition() != null && !task.getPrecondition().isBlank();
        task.setStatus(precondition ? TaskStatus.PRECONDITION_IN_PROGRESS : TaskStatus.IN_PROGRESS);
        task.setStartDate(new Date());
        task.setEndDate(null);
        if (precondition || task.isAutomated() && !(task instanceof TaskGroup)) {
            task.setExecutionId(UUID.randomUUID().toString());
        }
    }

    /**
     * A phase with a failed task is failed, or failing while other tasks in it still run; the
     * release follows its phases, unless it is paused or finished.
     */
    private void refreshFailureStatus(Release release) {
        boolean releaseFailed = false;
        boolean releaseRunning = false;
        for (Phase phase : release.getPhases()) {
            if (!phase.isActive()) {
                continue;
            }
            List<Task> tasks = phase.getAllTasks().stream().filter(task -> !(task instanceof TaskGroup)).toList();
            boolean failed = tasks.stream().anyMatch(Task::isFailed);
            boolean running = tasks.stream().anyMatch(task -> task.isActive() && !task.isFailed());
            phase.setStatus(failed ? (running ? PhaseStatus.FAILING : PhaseStatus.FAILED) : PhaseStatus.IN_PROGRESS);
            releaseFailed |= failed;
            releaseRunning |= running;
        }
        if (release.isActive()) {
            release.setStatus(releaseFailed ? (releaseRunning ? ReleaseStatus.FAILING : ReleaseStatus.FAILED) : ReleaseStatus.IN_PROGRESS);
        }
    }

    /** Update events for what was there before and changed status (what is new has its own creation event). */
    private void publishChanges(Release original, Release updated) {
        for (Task task : updated.getAllTasks()) {
            Task before = original.getTask(task.getId());
            if (before != null && before.getStatus() != task.getStatus()) {
                eventBus.publish(new TaskUpdatedEvent(before, task));
            }
        }
        for (Phase phase : updated.getPhases()) {
            Phase before = original.getPhase(phase.getId());
            if (before != null && before.getStatus() != phase.getStatus()) {
                eventBus.publish(new PhaseUpdatedEvent(before, phase));
            }
        }
        if (original.getStatus() != updated.getStatus()) {
            eventBus.publish(new ReleaseUpdatedEvent(original, updated));
        }
    }

    private void executeStartedTasks(Release original, Release updated) {
        if (workManager == null) {
            return;
        }
        List<Runnable> executions = new ArrayList<>();
        for (Task task : updated.getAllTasks()) {
            Task before = original.getTask(task.getId());
            // a task back from its facet check goes on in the job that checked it
            if (task.getStatus() == TaskStatus.IN_PROGRESS && (before == null || !before.getStatus().isOneOf(TaskStatus.IN_PROGRESS, TaskStatus.FACET_CHECK_IN_PROGRESS))) {
                taskExecutors.stream()
                        .filter(executor -> executor.getTaskClass().isInstance(task))
                        .findFirst()
                        .ifPresent(executor -> executions.add(execution(executor, task)));
            }
        }
        if (executions.isEmpty()) {
            return;
        }
        Runnable submit = () -> executions.forEach(execution -> workManager.submit(new DelegatingSecurityContextRunnable(execution)));
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    submit.run();
                }
            });
        } else {
            submit.run();
        }
    }

    @SuppressWarnings("unchecked")
    private Runnable execution(TaskExecutor<?> executor, Task task) {
        TaskExecutor<Task> taskExecutor = (TaskExecutor<Task>) executor;
        return () -> taskExecutor.execute(new TaskSoftReference<>(task, taskId -> taskRepository.<Task>findById(taskId)));
    }

    private void addComment(Task task, String comment, User user) {
        if (!Strings.isNullOrEmpty(comment)) {
            commentService.create(task, comment, user, true);
        }
    }

    /**
     * The release that holds the id, as stored: the release the services pass may be decorated for display (teams,
     * variables of the folders), which is not to be stored with it.
     */
    private Release stored(String id) {
        return releaseRepository.findById(Ids.releaseIdFrom(id));
    }

    private static Task taskOf(Release release, String taskId) {
        Task task = release.getTask(taskId);
        if (task == null) {
            throw new NotFoundException("Task [%s] not found in release [%s]", taskId, release.getId());
        }
        return task;
    }
}
