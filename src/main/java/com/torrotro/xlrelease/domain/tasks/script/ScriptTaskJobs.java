package com.torrotro.xlrelease.domain.tasks.script;

import com.torrotro.deployit.io.StreamWrappingOverthereFile;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.ScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.TaskUpdatedEvent;
import com.torrotro.xlrelease.domain.recover.TaskRecoverOp;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.events.Subscribe;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.events.XLReleaseOperations;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.scheduler.JobType;
import com.torrotro.xlrelease.scheduler.WorkManager;
import com.torrotro.xlrelease.scheduler.logs.TaskExecutionLogService;
import com.torrotro.xlrelease.script.AwaitFacetCheckResult;
import com.torrotro.xlrelease.script.CustomScriptTaskResult;
import com.torrotro.xlrelease.script.DefaultScriptService;
import com.torrotro.xlrelease.script.FailureFailureHandlerResult;
import com.torrotro.xlrelease.script.FailureHandlerResult;
import com.torrotro.xlrelease.script.FacetCheckResult;
import com.torrotro.xlrelease.script.InvalidPreconditionResult;
import com.torrotro.xlrelease.script.PreconditionResult;
import com.torrotro.xlrelease.script.RestartCustomScriptTaskResult;
import com.torrotro.xlrelease.script.RestartScriptTaskResult;
import com.torrotro.xlrelease.script.ScriptLifeCycle;
import com.torrotro.xlrelease.script.ScriptRunResult;
import com.torrotro.xlrelease.script.ScriptService;
import com.torrotro.xlrelease.script.ScriptTaskResult;
import com.torrotro.xlrelease.script.SuccessCustomScriptTaskResult;
import com.torrotro.xlrelease.script.SuccessFacetCheckResult;
import com.torrotro.xlrelease.script.SuccessFailureHandlerResult;
import com.torrotro.xlrelease.script.SuccessScriptTaskResult;
import com.torrotro.xlrelease.script.ValidPreconditionResult;
import com.torrotro.xlrelease.service.CommentService;
import com.torrotro.xlrelease.service.ExecuteNextCustomScriptPath;
import com.torrotro.xlrelease.service.FacetService;
import com.torrotro.xlrelease.service.RestartPhasesException;
import com.torrotro.xlrelease.service.ScriptResultsService;
import com.torrotro.xlrelease.user.User;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * The queued jobs of running tasks. A started task of any type that has a precondition first has it
 * run (PRECONDITION, status PRECONDITION_IN_PROGRESS: a precondition that is not met skips the task,
 * one that fails fails it); a running automated task then has its environments checked
 * (FACET_CHECK, status FACET_CHECK_IN_PROGRESS, when it checks attributes), then its work. The results of a script
 * are applied to the task as stored when the script ends (a task that was aborted meanwhile keeps
 * none), its output is attached to the task, and the task completes, fails or restarts phases. A
 * task that fails with its failure handler enabled runs the handler (FAILURE_HANDLER, status
 * FAILURE_HANDLER_IN_PROGRESS). An execution that is over (done, failed or aborted) stops its
 * running script and ends its log.
 */
@Component
public class ScriptTaskJobs {
    private static final Logger logger = LoggerFactory.getLogger(ScriptTaskJobs.class);

    private final ScriptService scriptService;
    private final ScriptResultsService scriptResultsService;
    private final ScriptLifeCycle scriptLifeCycle;
    private final WorkManager workManager;
    private final TaskRepository taskRepository;
    private final ReleaseActorService releaseActorService;
    private final CommentService commentService;
    private final FacetService facetService;
    private final XLReleaseEventBus eventBus;
    private final JdbcTemplate jdbcTemplate;
    private final TaskExecutionLogService executionLogService;

    public ScriptTaskJobs(@Lazy ScriptService scriptService, @Lazy ScriptResultsService scriptResultsService, ScriptLifeCycle scriptLifeCycle,
                          WorkManager workManager, TaskRepository taskRepository, @Lazy ReleaseActorService releaseActorService,
                          CommentService commentService, FacetService facetService, XLReleaseEventBus eventBus,
                          @Qualifier("xlrRepositoryJdbcTemplate") JdbcTemplate jdbcTemplate, TaskExecutionLogService executionLogService) {
        this.scriptService = scriptService;
        this.scriptResultsService = scriptResultsService;
        this.scriptLifeCycle = scriptLifeCycle;
        this.workManager = workManager;
        this.taskRepository = taskRepository;
        this.releaseActorService = releaseActorService;
        this.commentService = commentService;
        this.facetService = facetService;
        this.eventBus = eventBus;
        this.jdbcTemplate = jdbcTemplate;
        this.executionLogService = executionLogService;
    }

    /** Runs the work of the running task as a job of the type, after its facet check. */
    public void start(Task task, JobType type, Consumer<Task> work) {
        if (task.isCheckAttributes() && facetService.decorate(task).getFacets().stream().anyMatch(facet -> facet.hasProperty("scriptLocation"))) {
            releaseActorService.changeRunningStatus(task.getId(), task.getExecutionId(), TaskStatus.IN_PROGRESS, TaskStatus.FACET_CHECK_IN_PROGRESS);
            queue(JobType.FACET_CHECK, task, 0, checked -> checkFacets(checked, type, work));
        } else {
            queue(type, task, 0, work);
        }
    }

    /** Queues the job of the task; it runs only while the task still runs this execution. */
    public void queue(JobType type, Task task, long delayMillis, Consumer<Task> work) {
        String taskId = task.getId();
        String executionId = task.getExecutionId();
        workManager.queue(type, taskId, executionId, () -> {
            Task current = taskRepository.findById(taskId);
            if (isRunning(current, executionId)) {
                work.accept(current);
            } else {
                logger.debug("Task {} no longer runs execution {}: {} job dropped", taskId, executionId, type);
            }
        }, delayMillis);
    }

    private void checkFacets(Task task, JobType type, Consumer<Task> work) {
        facetService.decorate(task);
        FacetCheckResult result = scriptService.executeFacetCheck(task);
        Task current = afterRun(task, result);
        if (current == null) {
            return;
        }
        if (result instanceof SuccessFacetCheckResult) {
            releaseActorService.changeRunningStatus(current.getId(), current.getExecutionId(), TaskStatus.FACET_CHECK_IN_PROGRESS, TaskStatus.IN_PROGRESS);
            queue(type, current, 0, work);
        } else if (result instanceof AwaitFacetCheckResult await) {
            long delay = Math.max(0, await.getNextCheckDate().getTime() - System.currentTimeMillis());
            queue(JobType.FACET_CHECK, current, delay, checked -> checkFacets(checked, type, work));
        } else {
            releaseActorService.failTaskAsync(current.getId(), "The environments of the task are not available", User.AUTHENTICATED_USER);
        }
    }

    /** A met precondition lets the task run (its executor, if any, takes it on). */
    private void checkPrecondition(Task checked) {
        PreconditionResult result = scriptService.executePrecondition(checked);
        Task current = afterRun(checked, result);
        if (current == null) {
            return;
        }
        if (result instanceof ValidPreconditionResult) {
            releaseActorService.changeRunningStatus(current.getId(), current.getExecutionId(), TaskStatus.PRECONDITION_IN_PROGRESS, TaskStatus.IN_PROGRESS);
        } else if (result instanceof InvalidPreconditionResult) {
            releaseActorService.markTaskAsDoneAsync(TaskStatus.SKIPPED, current.getId(), "Skipped: the precondition of the task is not met", User.AUTHENTICATED_USER);
        } else {
            releaseActorService.failTaskAsync(current.getId(), "The precondition of the task failed", User.AUTHENTICATED_USER);
        }
    }

    public void runScriptTask(ScriptTask task) {
        ScriptTaskResult result = scriptService.executeScriptTask(task);
        finish(task, result, result.getResults(), result instanceof SuccessScriptTaskResult,
                result instanceof RestartScriptTaskResult restart ? restart.getCause() : null);
    }

    public void runCustomScriptTask(CustomScriptTask task) {
        CustomScriptTaskResult result = scriptService.executeCustomScriptTask(task);
        finish(task, result, result.getResults(), result instanceof SuccessCustomScriptTaskResult,
                result instanceof RestartCustomScriptTaskResult restart ? restart.getCause() : null);
    }

    /**
     * Ends the run of a script of the task: attaches its output, applies its results to the task as
     * stored now (when it still runs), then restarts phases, completes or fails the task; a custom
     * script that asks for a next script goes on after its interval instead of completing.
     */
    private void finish(Task task, ScriptRunResult result, DefaultScriptService.BaseScriptTaskResults results, boolean success, RestartPhasesException restart) {
        Task current = afterRun(task, result);
        if (current == null) {
            return;
        }
        if (results != null) {
            Changes changes = scriptResultsService.resolveScriptTaskResults(current, results);
            if (current instanceof CustomScriptTask) {
                taskRepository.update(current);
            }
            changes.getComments().forEach(comment -> commentService.create(comment.task(), comment.text(), User.LOG_OUTPUT, false));
            XLReleaseOperations.publishEvents(changes.getOperations(), eventBus);
            if (success && restart == null && changes.getPostActions().stream().anyMatch(ExecuteNextCustomScriptPath.class::isInstance)) {
                CustomScriptTask customScriptTask = (CustomScriptTask) current;
                long delay = customScriptTask.getInterval() == null ? 0 : customScriptTask.getInterval() * 1000L;
                queue(JobType.NEXT_CUSTOM_SCRIPT_TASK, current, delay, next -> runCustomScriptTask((CustomScriptTask) next));
                return;
            }
        }
        if (restart != null) {
            releaseActorService.restartPhase(restart.getReleaseId(), restart.getPhaseId(), restart.getTaskId(), restart.getPhaseVersion(), restart.isResumeRelease());
        } else if (success) {
            releaseActorService.markTaskAsDoneAsync(TaskStatus.COMPLETED, current.getId(), null, User.AUTHENTICATED_USER);
        } else {
            releaseActorService.failTaskAsync(current.getId(), null, User.AUTHENTICATED_USER);
        }
    }

    /** Attaches the output of the run to the task; the task as stored when it still runs the execution, else null. */
    private Task afterRun(Task task, ScriptRunResult result) {
        if (result.getAttachmentId().isDefined()) {
            attachOutput(task.getId(), result.getAttachmentId().get());
        }
        Task current = taskRepository.findById(task.getId());
        if (!isRunning(current, task.getExecutionId())) {
            logger.debug("Task {} was stopped while its script ran: its results are dropped", task.getId());
            return null;
        }
        return current;
    }

    private void attachOutput(String taskId, String attachmentId) {
        List<String> names = jdbcTemplate.queryForList("SELECT NAME FROM XLR_ATTACHMENT_CONTENT WHERE ATTACHMENT_ID = ?", String.class, attachmentId);
        if (names.isEmpty()) {
            return;
        }
        Attachment attachment = new Attachment(new StreamWrappingOverthereFile(names.get(0), new ByteArrayInputStream(new byte[0])), "text/plain");
        attachment.setId(attachmentId);
        // as AttachmentService does for uploads: the names are taken from the file before it is stored
        attachment.getExportFilename();
        attachment.getPortableFilename();
        releaseActorService.createAttachmentOnTask(taskId, attachment);
    }

    private static boolean isRunning(Task task, String executionId) {
        return executionId != null && executionId.equals(task.getExecutionId()) && task.getStatus().isOneOf(TaskStatus.IN_PROGRESS,
                TaskStatus.PRECONDITION_IN_PROGRESS, TaskStatus.FACET_CHECK_IN_PROGRESS, TaskStatus.FAILURE_HANDLER_IN_PROGRESS);
    }

    // What follows a change of a task

    @Subscribe
    public void onTaskUpdated(TaskUpdatedEvent event) {
        Task before = event.original();
        Task task = event.updated();
        if (before.getStatus() == task.getStatus()) {
            return;
        }
        if (before.getExecutionId() != null && !Objects.equals(before.getExecutionId(), task.getExecutionId())) {
            // the execution is over
            scriptLifeCycle.tryAborting(before.getExecutionId());
            executionLogService.finish(before.getExecutionId());
        }
        if (task.isPreconditionInProgress()) {
            afterCommit(() -> queue(JobType.PRECONDITION, task, 0, this::checkPrecondition));
        } else if (task.isFailureHandlerInProgress()) {
            afterCommit(() -> queue(JobType.FAILURE_HANDLER, task, 0, this::runFailureHandler));
        }
    }

    /**
     * Runs the failure handler of the failed task: its variable changes are applied; with "Skip task"
     * the task is skipped, with "Run script" the script decides (it may retry or skip the task).
     */
    private void runFailureHandler(Task task) {
        String taskId = task.getId();
        FailureHandlerResult result = scriptService.executeFailureHandler(task);
        Task current = taskRepository.findById(taskId);
        if (result.getResults() != null) {
            Changes changes = scriptResultsService.resolveScriptTaskResults(current, result.getResults());
            XLReleaseOperations.publishEvents(changes.getOperations(), eventBus);
        }
        if (result instanceof SuccessFailureHandlerResult) {
            current = taskRepository.findById(taskId);
            if (isRunning(current, task.getExecutionId()) && current.getTaskRecoverOp() == TaskRecoverOp.SKIP_TASK) {
                releaseActorService.markTaskAsDoneAsync(TaskStatus.SKIPPED, taskId, "Skipped by the failure handler", User.AUTHENTICATED_USER);
                return;
            }
        } else {
            Exception cause = ((FailureFailureHandlerResult) result).getCause();
            commentService.create(current, "The failure handler failed: " + (cause == null ? "" : cause.getMessage()), User.LOG_OUTPUT, false);
        }
        // the handler did not skip or retry the task: it is failed
        releaseActorService.changeRunningStatus(taskId, task.getExecutionId(), TaskStatus.FAILURE_HANDLER_IN_PROGRESS, TaskStatus.FAILED);
    }

    private static void afterCommit(Runnable work) {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    work.run();
                }
            });
        } else {
            work.run();
        }
    }
}
