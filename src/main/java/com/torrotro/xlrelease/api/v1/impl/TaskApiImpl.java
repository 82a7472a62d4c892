/*
 * Serves the task operations of the public API. Most methods first derive the owning release from
 * the task, dependency or condition id with Ids.releaseIdFrom, run the matching PermissionChecker
 * check, validate arguments with Checks, and then hand every state change to ReleaseActorService.
 * Reads go to TaskRepository or ReleaseService. Operations usually come in pairs: one takes a
 * Comment form and one takes a plain String, and both end in the same actor call. What an update
 * may change is not checked up front; it is expressed as a set of TaskUpdateDirective values built
 * from granular permissions and two feature flags.
 */
package com.torrotro.xlrelease.api.v1.impl;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.v1.TaskApi;
import com.torrotro.xlrelease.api.v1.forms.Comment;
import com.torrotro.xlrelease.api.v1.forms.Condition;
import com.torrotro.xlrelease.api.v1.forms.StartTask;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.UserInputTask;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.features.TaskUpdateVersioningFeature;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.repository.query.TaskBasicData;
import com.torrotro.xlrelease.script.DefaultScriptService;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.PermissionContext;
import com.torrotro.xlrelease.security.TaskGranularPermissions;
import com.torrotro.xlrelease.security.authentication.AuthenticationService;
import com.torrotro.xlrelease.service.CommentService;
import com.torrotro.xlrelease.service.GateConditionService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.UploadService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.variable.VariableHelper;

import io.micrometer.core.annotation.Timed;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;
import jakarta.ws.rs.BadRequestException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class TaskApiImpl implements TaskApi {

    private static final Logger logger = LoggerFactory.getLogger(TaskApiImpl.class);

    private final ReleaseActorService releaseActorService;
    private final CommentService commentService;
    private final GateConditionService gateConditionService;
    private final TaskRepository taskRepository;
    private final PermissionChecker permissions;
    private final TaskGranularPermissions taskPermissionChecker;
    private final ReleaseService releaseService;
    private final UploadService uploadService;
    private final AuthenticationService authenticationService;
    /**
     * Read only by isTaskConcurrencyViaApiEnabled, where two separate flags must both be on before
     * updates ask for concurrent-modification verification.
     */
    private final TaskUpdateVersioningFeature taskUpdateVersioningFeature;


    @Autowired
    public TaskApiImpl(ReleaseActorService releaseActorService,
                       TaskRepository taskRepository,
                       PermissionChecker permissions,
                       TaskGranularPermissions taskPermissionChecker,
                       GateConditionService gateConditionService,
                       UploadService uploadService,
                       ReleaseService releaseService,
                       AuthenticationService authenticationService,
                       CommentService commentService,
                       TaskUpdateVersioningFeature taskUpdateVersioningFeature) {
        this.releaseActorService = releaseActorService;
        this.taskRepository = taskRepository;
        this.permissions = permissions;
        this.taskPermissionChecker = taskPermissionChecker;
        this.gateConditionService = gateConditionService;
        this.uploadService = uploadService;
        this.releaseService = releaseService;
        this.authenticationService = authenticationService;
        this.commentService = commentService;
        this.taskUpdateVersioningFeature = taskUpdateVersioningFeature;
    }

    @Timed
    public List<Attachment> addAttachments(String taskId, HttpServletRequest request) throws IOException {
        // The permission check runs before request.getParts(), so a caller without attachment
        // rights is rejected before any multipart body is parsed or uploaded.
        permissions.checkIsAllowedToEditAttachmentsOnTask(taskId);

        try {
            final List<Attachment> attachments = new ArrayList<>();
            // Each part goes straight to uploadService as it is read, and its stream is handed
            // over as-is. The list is only used to build the response and to detect an empty
            // upload.
            for (Part attachmentPart : request.getParts()) {
                String filename = attachmentPart.getSubmittedFileName();
                String contentType = attachmentPart.getContentType();
                InputStream inputStream = attachmentPart.getInputStream();
                attachments.add(uploadService.addAttachment(taskId, filename, contentType, inputStream));
            }

            // A well-formed multipart request with zero parts gets here. The BadRequestException
            // thrown here is neither a ServletException nor an IllegalStateException, so it passes
            // through the catch blocks below unchanged.
            if (attachments.isEmpty()) {
                logger.debug("No attachments uploaded caused by incorrect form body");
                throw new BadRequestException("Expected file upload");
            }
            return attachments;
        } catch (ServletException ex) {
            // getParts throws ServletException when the request is not multipart. The container
            // can also wrap a failure such as an exceeded size limit as an IllegalStateException,
            // either directly or as the root cause. That case is reported as an upload failure;
            // any other cause is logged and reported as non-multipart content.
            Throwable rootCause = ExceptionUtils.getRootCause(ex);
            if (rootCause instanceof IllegalStateException) {
                throw new BadRequestException("Unable to upload file", rootCause);
            }

            logger.error("Unable to upload file", ex);
            throw new BadRequestException("Expected multipart content");
        } catch (IllegalStateException ex) {
            throw new BadRequestException("Unable to upload file", ex);
        }
    }

    @Timed
    public Attachment addAttachment(String taskId, String fileName, byte[] fileByteArray) {
        permissions.checkIsAllowedToEditAttachmentsOnTask(taskId);
        return uploadService.addAttachment(taskId, fileName, fileByteArray);
    }

    @Timed
    public void deleteAttachment(String taskId, String attachmentId) {
        // The release id only serves the actor call, which is keyed by release as well as task.
        // Permission is checked on the task id itself.
        String releaseId = Ids.releaseIdFrom(taskId);
        permissions.checkIsAllowedToEditAttachmentsOnTask(taskId);
        releaseActorService.deleteAttachmentFromTask(releaseId, taskId, attachmentId);
    }

    @Timed
    public Task getTask(String taskId) {
        // Viewing a single task requires view rights on the whole owning release; there is no
        // task-level check here.
        permissions.checkView(Ids.releaseIdFrom(taskId));
        return taskRepository.findById(taskId);
    }

    @Timed
    public Task copyTask(String taskId, String targetContainerId, int targetPosition) {
        String releaseId = Ids.releaseIdFrom(taskId);
        // A leading slash is stripped from the target release id so that the equals comparison
        // below works. A copy within one release costs one permission check; a copy across
        // releases needs copy rights on both the source and the target.
        String targetReleaseId = StringUtils.removeStart(Ids.releaseIdFrom(targetContainerId), "/");

        permissions.checkCopyTask(releaseId);
        if (!releaseId.equals(targetReleaseId)) {
            permissions.checkCopyTask(targetReleaseId);
        }

        return releaseActorService.copyTask(taskId, targetContainerId, targetPosition);
    }


    @Timed
    public Task updateTask(Task task) {
        // Uses the id carried by the task object itself as the target of the update.
        return updateTask(task.getId(), task);
    }

    @Timed
    public Task updateTask(final String taskId, final Task task) {
        // Defaults overrideLock to false, so a plain update leaves honouring a task lock to the
        // actor.
        return updateTask(taskId, task, false);
    }

    @Timed
    public Task updateTask(final String taskId, final Task task, boolean overrideLock) {
        // The directives returned for this release decide which parts of the task the caller may
        // change; no other permission check guards the update. The add below needs
        // getUpdateDirectives to return a modifiable set.
        Set<TaskUpdateDirective> directives = taskPermissionChecker.getUpdateDirectives(Ids.releaseIdFrom(taskId));
        if (isTaskConcurrencyViaApiEnabled()) {
            directives.add(TaskUpdateDirective.UPDATE_VERIFY_CONCURRENT_MODIFICATION);
        }
        // overrideLock is passed through untouched; this method never interprets it.
        return releaseActorService.updateTask(taskId, task, directives,  overrideLock);
    }

    @Override
    @Timed
    public Task changeTaskType(final String taskId, final String targetType) {
        // Rejects a null or empty targetType before it reaches Type.valueOf, so the caller gets
        // the message about the query parameter.
        Checks.checkArgument(!Strings.isNullOrEmpty(targetType), "Query parameter targetType must be provided");
        permissions.checkEditTask(Ids.releaseIdFrom(taskId));

        return releaseActorService.changeTaskType(taskId, Type.valueOf(targetType));
    }

    @Timed
    public Task addTask(final String containerId, final Task task) {
        // Passes a null position and leaves createTask to decide where the task is placed.
        return addTask(containerId, task, null);
    }

    @Timed
    public Task addTask(final String containerId, final Task task, final Integer position) {
        String releaseId = Ids.releaseIdFrom(containerId);
        // A single permission context is taken and reused for every check in this method. The base
        // checks are view, edit and edit-task on the release.
        PermissionContext permissionContext = permissions.context();
        permissionContext.checkView(releaseId);
        permissionContext.checkEdit(releaseId);
        permissionContext.checkEditTask(releaseId);

        // Extra permissions are needed only when the incoming task carries the matching settings.
        // For example, a task with failure handling disabled but with a recover operation set
        // still triggers the failure-handler permission check.
        if (task.isLocked()) {
            permissionContext.checkLockTaskPermission(releaseId);
        }

        if (task.getPrecondition() != null) {
            permissionContext.checkEditPreconditionPermission(releaseId);
        }

        if (task.getFailureHandler() != null || task.isTaskFailureHandlerEnabled() || task.getTaskRecoverOp() != null) {
            permissionContext.checkEditFailureHandlerPermission(releaseId);
        }

        return releaseActorService.createTask(containerId, task, position);
    }

    @Override
    @Timed
    public Task completeTask(final String taskId, final Comment comment) {
        // Only the form object is required here. An empty comment string inside it is accepted,
        // while the String overload rejects both null and empty.
        Checks.checkNotNull(comment, "Comment is mandatory when completing a task.");
        return completeTaskWithoutChecks(taskId, comment.getComment());
    }

    @Timed
    public Task completeTask(final String taskId, final String comment) {
        Checks.checkArgument(!Strings.isNullOrEmpty(comment), "Comment is mandatory when completing a task.");
        return completeTaskWithoutChecks(taskId, comment);
    }

    private Task completeTaskWithoutChecks(String taskId, String comment) {
        // Order: transition permission first, then the required-variable check, then completion. A
        // caller without rights therefore never triggers the variable lookup.
        permissions.checkRelevantTaskTransitionPermission(taskId);
        Checks.checkArgument(areAllRequiredVariablesSet(taskId), "All required values must be set before completing the task");

        return releaseActorService.completeTask(taskId, comment);
    }

    /**
     * Uses the light TaskBasicData lookup to read the type, and loads the full task only for user
     * input tasks. Every other type passes at once.
     */
    private boolean areAllRequiredVariablesSet(String taskId) {
        final TaskBasicData taskBasicData = taskRepository.findTaskBasicData(taskId);
        boolean isUserInputTask = taskBasicData.taskType().instanceOf(Type.valueOf(UserInputTask.class));
        if (!isUserInputTask) {
            return true;
        }

        final Task task = taskRepository.findById(taskId);
        // Returns false as soon as any variable both requires a value and has an empty value. A
        // user input task with no variables passes. The cast holds because the type check above
        // matched UserInputTask or a subtype.
        return ((UserInputTask) task).getVariables().stream().noneMatch(v -> v.getRequiresValue() && v.isValueEmpty());
    }

    private boolean isUserInputTask(Type taskType) {
        return taskType.instanceOf(Type.valueOf(UserInputTask.class));
    }

    @Override
    @Timed
    public Task skipTask(final String taskId, final Comment comment) {
        Checks.checkNotNull(comment, "Comment is mandatory when skipping a task.");
        permissions.checkRelevantTaskTransitionPermission(taskId);
        // The skip is recorded against the authenticated user, and the comment text inside the
        // form is not checked for emptiness.
        return releaseActorService.skipTask(taskId, comment.getComment(), User.AUTHENTICATED_USER);
    }

    @Timed
    public Task skipTask(final String taskId, final String comment) {
        Checks.checkArgument(!Strings.isNullOrEmpty(comment), "Comment is mandatory when skipping a task.");
        permissions.checkRelevantTaskTransitionPermission(taskId);
        // When the call comes from a running script task that has a variables holder, the results
        // gathered by that script are saved onto the task before the skip is issued.
        if (authenticationService.hasScriptTask() && authenticationService.hasVariablesHolderForScriptContext()) {
            DefaultScriptService.ScriptTaskResults scriptTaskResults = authenticationService
                    .getCurrentVariablesHolderForScriptContext().createScriptTaskResults();
            releaseActorService.saveScriptResults(taskId, scriptTaskResults);
        }
        return releaseActorService.skipTask(taskId, comment, User.AUTHENTICATED_USER);
    }

    @Override
    @Timed
    public Task failTask(final String taskId, final Comment comment) {
        Checks.checkNotNull(comment, "Comment is mandatory when failing a task.");
        // Fail, abort and retry use checkTaskTransitionPermission, while complete and skip use
        // checkRelevantTaskTransitionPermission.
        permissions.checkTaskTransitionPermission(taskId);
        return releaseActorService.failTaskManually(taskId, comment.getComment());
    }

    @Timed
    public Task failTask(final String taskId, final String comment) {
        Checks.checkArgument(!Strings.isNullOrEmpty(comment), "Comment is mandatory when failing a task.");
        permissions.checkTaskTransitionPermission(taskId);
        return releaseActorService.failTaskManually(taskId, comment);
    }

    @Override
    @Timed
    public Task abortTask(String taskId, Comment comment) {
        Checks.checkNotNull(comment, "Comment is mandatory when aborting a task.");
        permissions.checkTaskTransitionPermission(taskId);
        // The text is validated after the permission check. A permitted caller with an empty
        // comment gets an argument error; an unpermitted one gets the permission error first.
        Checks.checkArgument(!Strings.isNullOrEmpty(comment.getComment()), "Comment is mandatory when aborting a task.");
        return releaseActorService.abortTask(taskId, comment.getComment());
    }

    @Timed
    public Task abortTask(String taskId, String comment) {
        Checks.checkArgument(!Strings.isNullOrEmpty(comment), "Comment is mandatory when aborting a task.");
        permissions.checkTaskTransitionPermission(taskId);
        return releaseActorService.abortTask(taskId, comment);
    }

    @Override
    @Timed
    public Task retryTask(String taskId, Comment comment) {
        Checks.checkNotNull(comment, "Comment is mandatory when retrying a task.");
        permissions.checkTaskTransitionPermission(taskId);
        Checks.checkArgument(!Strings.isNullOrEmpty(comment.getComment()), "Comment is mandatory when retrying a task.");
        return releaseActorService.retryTask(taskId, comment.getComment());
    }

    @Timed
    public Task retryTask(String taskId, String comment) {
        Checks.checkArgument(!Strings.isNullOrEmpty(comment), "Comment is mandatory when retrying a task.");
        permissions.checkTaskTransitionPermission(taskId);
        return releaseActorService.retryTask(taskId, comment);
    }

    @Override
    @Timed
    public Task start(String taskId, Comment comment) {
        Checks.checkNotNull(comment, "Comment is mandatory when starting a pending task.");
        // Starting a pending task uses its own start permission. The comment text inside the form
        // is not checked for emptiness.
        permissions.checkIsAllowedToStartTask(taskId);
        return releaseActorService.startTask(taskId, comment.getComment());
    }

    @Timed
    public Task start(String taskId, String comment) {
        Checks.checkArgument(!Strings.isNullOrEmpty(comment), "Comment is mandatory when starting a pending task.");
        permissions.checkIsAllowedToStartTask(taskId);
        return releaseActorService.startTask(taskId, comment);
    }


    @Timed
    public Task start(Task task, List<Variable> variables) {
        // Wraps the variables in a StartTask form so that both variable-based starts share one
        // path.
        return start(task.getId(), new StartTask(variables));
    }

    @Timed
    public Task start(String taskId, StartTask startTask) {
        // Starting with input requires work-on-task rights rather than the start permission used
        // by the comment-based starts.
        permissions.checkIsAllowedToWorkOnTask(taskId);
        List<Variable> taskVariables = startTask.getVariables();
        return releaseActorService.startTaskWithInput(taskId, taskVariables);
    }

    @Override
    @Timed
    public Task reopenTask(String taskId, Comment comment) {
        // Here the permission is checked before the comment is checked for null. The String
        // overload below validates the comment first.
        permissions.checkReopenTaskInRelease(taskId);
        Checks.checkNotNull(comment, "Comment is mandatory when reopening a task.");
        Checks.checkArgument(!Strings.isNullOrEmpty(comment.getComment()), "Comment is mandatory when reopening a task.");
        return releaseActorService.reopenTask(taskId, comment.getComment());
    }

    @Timed
    public Task reopenTask(String taskId, String comment) {
        Checks.checkArgument(!Strings.isNullOrEmpty(comment), "Comment is mandatory when reopening a task.");
        permissions.checkReopenTaskInRelease(taskId);
        return releaseActorService.reopenTask(taskId, comment);
    }

    @Timed
    public List<Variable> getVariables(final String taskId) {
        // The task is loaded before the permission check because checkViewTask takes the task
        // object rather than an id.
        Task task = taskRepository.findById(taskId);
        permissions.checkViewTask(task);
        return task.getInputVariables();
    }

    public List<Variable> updateInputVariables(final String taskId, final List<Variable> variables) {
        // Callers who may work on the task pass directly. Everyone else must hold edit rights on
        // the whole release.
        if (!permissions.isAllowedToWorkOnTask(taskId)) {
            permissions.checkEdit(Ids.releaseIdFrom(taskId));
        }
        // Only the directive for user-input variable values is granted, so no other task field can
        // change through this path. The cast requires the task to be a UserInputTask.
        final UserInputTask updatedTask = (UserInputTask) releaseActorService.updateTaskVariables(taskId, variables, null,new HashSet<>(List.of(TaskUpdateDirective.UPDATE_USER_INPUT_TASK_VARIABLES_VALUES)));
        return updatedTask.getVariables();
    }

    @Timed
    public Task commentTask(String taskId, Comment comment) {
        return commentTask(taskId, comment.getComment());
    }

    @Timed
    public Task commentTask(String taskId, String comment) {
        // Returns the task as it was loaded before the comment was created.
        permissions.checkIsAllowedToCommentOnTask(taskId);
        Task task = taskRepository.findById(taskId);
        commentService.create(task, comment, User.AUTHENTICATED_USER, true);
        return task;
    }

    @Timed
    public Task assignTask(final String taskId, final String username) {
        // The check covers both the task and the user it is being assigned to.
        permissions.checkReassignTaskToUser(taskId, username);
        return releaseActorService.reassignTaskToOwner(taskId, username);
    }

    @Timed
    public List<Task> searchTasksByTitle(String taskTitle, String phaseTitle, String releaseId) {
        // phaseTitle is not validated and is passed through as given. Only the task title and the
        // release id are required.
        Checks.checkArgument(!Strings.isNullOrEmpty(taskTitle), "Query parameter taskTitle must be provided");
        Checks.checkArgument(!Strings.isNullOrEmpty(releaseId), "Query parameter releaseId must be provided");

        Release release = releaseService.findById(releaseId);
        // The release is loaded first because this view check takes the release object.
        permissions.checkView(release);

        return release.getTasksByTitle(phaseTitle, taskTitle);
    }

    @Timed
    public Task newTask() {
        return newTask("xlrelease.Task");
    }

    @Timed
    public Task newTask(String type) {
        // Builds an unsaved task of the given type with a placeholder title. Nothing is persisted,
        // so no permission is checked.
        Task task = Task.fromType(type);
        task.setTitle("New task");
        return task;
    }

    public Comment newComment(String commentText) {
        return new Comment(commentText);
    }

    @Override
    @Timed
    public void delete(String taskId) {
        // Deleting a task requires edit rights on the release, not the edit-task permission used
        // by dependency and condition changes.
        permissions.checkEdit(Ids.releaseIdFrom(taskId));
        releaseActorService.deleteTask(taskId);
    }

    @Timed
    public void deleteDependency(String dependencyId) {
        permissions.checkEditTask(Ids.releaseIdFrom(dependencyId));
        // A dependency's parent id is the gate task that owns it. That task's type is checked from
        // basic data, and the error message includes the actual type.
        final String taskId = Ids.getParentId(dependencyId);
        final TaskBasicData taskBasicData = taskRepository.findTaskBasicData(taskId);
        Checks.checkArgument(isGateTask(taskBasicData), "Can only delete a dependency from a GateTask, not a " + taskBasicData.taskType().toString());
        releaseActorService.deleteDependency(taskId, dependencyId);
    }

    @Timed
    public Dependency addDependency(String taskId, String targetId) {
        permissions.checkEditTask(Ids.releaseIdFrom(taskId));
        // A target id that still contains variables cannot be resolved to a release yet, so the
        // view check is made only for concrete target ids.
        if (!VariableHelper.containsVariables(targetId)) {
            permissions.checkView(Ids.releaseIdFrom(targetId));
        }

        final TaskBasicData taskBasicData = taskRepository.findTaskBasicData(taskId);
        Checks.checkArgument(isGateTask(taskBasicData), "Can only add a dependency to a GateTask, not a " + taskBasicData.taskType().toString());

        return releaseActorService.createDependency(taskId, targetId);
    }

    @Timed
    public GateCondition addCondition(String taskId, Condition condition) {
        permissions.checkEditTask(Ids.releaseIdFrom(taskId));
        final TaskBasicData taskBasicData = taskRepository.findTaskBasicData(taskId);
        Checks.checkArgument(isGateTask(taskBasicData), "Can only add a condition to a GateTask, not a " + taskBasicData.taskType().toString());
        // The condition is created empty and then filled through a second actor call. The returned
        // object comes from that update.
        GateCondition gateCondition = releaseActorService.createGateCondition(taskId);

        gateCondition.setTitle(condition.getTitle());
        gateCondition.setChecked(condition.isChecked());
        return releaseActorService.updateGateCondition(gateCondition.getId(), gateCondition);
    }

    @Timed
    public GateCondition updateCondition(final String conditionId, final Condition condition) {
        String gateId = Ids.getParentId(conditionId);
        // if user can edit the gate, he can edit the condition's checked state
        permissions.checkIsAllowedToWorkOnTask(gateId);
        // The stored condition is modified in place, so any fields other than checked and title
        // keep their stored values. Example: same title and checked=true means only work-on-task
        // rights are needed.
        GateCondition previousCondition = gateConditionService.findById(conditionId);
        previousCondition.setChecked(condition.isChecked());
        if (!Objects.equal(previousCondition.getTitle(), condition.getTitle())) {
            // if user wants to edit the condition's title, he needs edit permission on release level
            permissions.checkEditTask(Ids.releaseIdFrom(conditionId));
            previousCondition.setTitle(condition.getTitle());
        }
        return releaseActorService.updateGateCondition(conditionId, previousCondition);
    }

    @Timed
    public GateCondition updateCondition(GateCondition condition) {
        String conditionId = condition.getId();
        // The caller's object is stored as given. Its title is compared against the stored
        // condition to decide whether the edit-task check also applies.
        permissions.checkIsAllowedToWorkOnTask(Ids.getParentId(conditionId));
        if (!Objects.equal(gateConditionService.findById(conditionId).getTitle(), condition.getTitle())) {
            permissions.checkEditTask(Ids.releaseIdFrom(conditionId));
        }
        return releaseActorService.updateGateCondition(conditionId, condition);
    }

    @Timed
    public void deleteCondition(final String conditionId) {
        // Deleting a condition needs edit-task rights, which is more than the work-on-task rights
        // that are enough to tick it.
        permissions.checkEditTask(Ids.releaseIdFrom(conditionId));
        releaseActorService.deleteGateCondition(conditionId);
    }

    @Timed
    public void lockTask(final String taskId) {
        // Locking and unlocking are guarded by the same release-level lock permission.
        permissions.checkLockTaskPermission(Ids.releaseIdFrom(taskId));
        releaseActorService.lockTask(taskId);
    }

    @Timed
    public void unlockTask(final String taskId) {
        permissions.checkLockTaskPermission(Ids.releaseIdFrom(taskId));
        releaseActorService.unlockTask(taskId);
    }

    private boolean isGateTask(TaskBasicData task) {
        // The check uses instanceOf, so subtypes of the gate type also count as gate tasks.
        return task.taskType().instanceOf(Type.valueOf("xlrelease.GateTask"));
    }


    /**
     * Both the general protection flag and the API-specific flag must be true. If either is off,
     * updates skip the concurrent-modification directive.
     */
    private boolean isTaskConcurrencyViaApiEnabled() {
        return taskUpdateVersioningFeature.concurrentTaskModificationProtectionEnabled()
                && taskUpdateVersioningFeature.apiConcurrentTaskModificationProtectionEnabled();
    }
}
