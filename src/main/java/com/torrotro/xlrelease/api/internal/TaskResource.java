/*
 * Serves the JSON REST endpoints under /tasks for reading, creating, editing, commenting on,
 * moving through states, reassigning, watching and deleting release tasks. It also serves their
 * execution logs and live-update subscriptions, plus the admin list of which task types users may
 * use. Most handlers first run a check on the PermissionChecker, then pass the change to
 * ReleaseActorService or TaskApi or read through TaskService, and turn the result into a view with
 * the converters. Single-task routes match an id whose last segment starts with Task; bulk routes
 * are fixed words that take id lists in the body. When the concurrency feature is on, both update
 * paths add a directive that verifies concurrent modification.
 */
package com.torrotro.xlrelease.api.internal;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.utils.ResponseHelper;
import com.torrotro.xlrelease.api.v1.TaskApi;
import com.torrotro.xlrelease.api.v1.views.TaskAccessView;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskDefinition;
import com.torrotro.xlrelease.domain.TaskWithPropertiesDefinition;
import com.torrotro.xlrelease.domain.UserInputTask;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.features.TaskUpdateVersioningFeature;
import com.torrotro.xlrelease.notifications.actors.extension.TaskWatcherExecutionActorMessages;
import com.torrotro.xlrelease.param.IdParam;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.query.TaskBasicData;
import com.torrotro.xlrelease.scheduler.logs.TaskExecutionLogService;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.PermissionContext;
import com.torrotro.xlrelease.security.TaskGranularPermissions;
import com.torrotro.xlrelease.serialization.json.repository.ResolveOptions;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.SseService;
import com.torrotro.xlrelease.service.TaskAccessService;
import com.torrotro.xlrelease.service.TaskSearchService;
import com.torrotro.xlrelease.service.TaskService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.views.BulkActionResultView;
import com.torrotro.xlrelease.views.CommentTasksView;
import com.torrotro.xlrelease.views.CommentView;
import com.torrotro.xlrelease.views.DomainIdsForm;
import com.torrotro.xlrelease.views.ReassignTasksView;
import com.torrotro.xlrelease.views.TaskExecutionLogView;
import com.torrotro.xlrelease.views.TaskForm;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.TaskFullViewWithUsedVariables;
import com.torrotro.xlrelease.views.TaskPollingView;
import com.torrotro.xlrelease.views.TaskReleaseView;
import com.torrotro.xlrelease.views.TasksFilters;
import com.torrotro.xlrelease.views.UserView;
import com.torrotro.xlrelease.views.converters.CommentViewConverter;
import com.torrotro.xlrelease.views.converters.TasksViewConverter;
import com.torrotro.xlrelease.views.converters.UserViewConverter;
import com.torrotro.xlrelease.views.tasks.TaskListRelease;

import io.micrometer.core.annotation.Timed;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Controller;

@Path("/tasks")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class TaskResource {

    private TaskApi taskApi;
    private ReleaseService releaseService;
    private TaskService taskService;
    private PermissionChecker permissions;
    private TaskAccessService taskAccessService;
    private TaskSearchService taskSearchService;
    private ReleaseActorService releaseActorService;
    private TasksViewConverter tasksViewConverter;
    private UserViewConverter userViewConverter;
    private CommentViewConverter commentViewConverter;
    private TaskGranularPermissions taskPermissionChecker;
    private TaskExecutionLogService taskExecutionLogService;
    private SseService sseService;

    /**
     * Feature switch read on each update request through isTaskConcurrencyCheckEnabled, so a
     * change to it applies from the next call.
     */
    private final TaskUpdateVersioningFeature taskUpdateVersioningFeature;


    @Autowired
    public TaskResource(TaskApi taskApi,
                        ReleaseService releaseService,
                        TaskService taskService,
                        PermissionChecker permissions,
                        TaskAccessService taskAccessService,
                        TaskSearchService taskSearchService,
                        ReleaseActorService releaseActorService,
                        TasksViewConverter tasksViewConverter,
                        UserViewConverter userViewConverter,
                        CommentViewConverter commentViewConverter,
                        TaskGranularPermissions taskPermissionChecker,
                        TaskExecutionLogService taskExecutionLogService,
                        SseService sseService,
                        TaskUpdateVersioningFeature taskUpdateVersioningFeature) {
        this.taskApi = taskApi;
        this.releaseService = releaseService;
        this.taskService = taskService;
        this.permissions = permissions;
        this.taskAccessService = taskAccessService;
        this.taskSearchService = taskSearchService;
        this.releaseActorService = releaseActorService;
        this.tasksViewConverter = tasksViewConverter;
        this.userViewConverter = userViewConverter;
        this.commentViewConverter = commentViewConverter;
        this.taskPermissionChecker = taskPermissionChecker;
        this.taskExecutionLogService = taskExecutionLogService;
        this.sseService = sseService;
        this.taskUpdateVersioningFeature = taskUpdateVersioningFeature;
    }

    @POST
    @Timed
    @Path("{containerId:.*(Phase|Task)[^/-]*}")
    public TaskFullView addTask(@PathParam("containerId") @IdParam String containerId, TaskForm taskForm) {
        // The container may be a phase or a task, and both ids carry their release id as a prefix.
        // All three checks below run against that release.
        String releaseId = Ids.releaseIdFrom(containerId);

        // The view, edit and edit-task checks run in order on one context, and any failure stops
        // the request before a task is created.
        PermissionContext pc = permissions.context();
        pc.checkView(releaseId);
        pc.checkEdit(releaseId);
        pc.checkEditTask(releaseId);

        // The form is turned into a domain task, and the actor service creates it inside the given
        // container. The returned task is the one shown to the client.
        Task task = releaseActorService.createTask(containerId, taskForm.toTask());
        // The full view also carries the task types the current user may use, so the client can
        // show the choices for that task.
        return tasksViewConverter.toFullView(task, taskAccessService.getAllowedTaskTypesForAuthenticatedUser());
    }

    /**
     * The last segment of the id must start with Task and have no slash after it, so nested routes
     * like ".../Task1/comments" do not match here.
     */
    @GET
    @Timed
    @Path("{taskId:.*Task[^/-]*}")
    public TaskFullViewWithUsedVariables getTask(@PathParam("taskId") @IdParam String taskId) {
        // Archived tasks are found too, and the view check runs on the loaded task rather than on
        // the bare id.
        Task task = taskService.findByIdIncludingArchived(taskId);
        permissions.checkViewTask(task);
        TaskFullView fullView = tasksViewConverter.toFullView(task, taskAccessService.getAllowedTaskTypesForAuthenticatedUser());
        // Collects the string variables the task refers to, keyed by name, and sends them next to
        // the view.
        Map<String, String> usedVariables = VariableHelper.getUsedStringVariables(task);
        return new TaskFullViewWithUsedVariables(fullView, usedVariables);
    }

    @POST
    @Timed
    @Path("search")
    public Page<TaskListRelease> getTasksByRelease(@QueryParam("page") Integer page,
                                                    @QueryParam("numberbypage") @DefaultValue("50") Integer numberByPage,
                                                    TasksFilters tasksFilters) {

        // numberbypage defaults to 50 and may not go above the search service limit. A larger
        // value fails the check before any search runs.
        int defaultLimit = TaskSearchService.DEFAULT_TASK_LIMIT();
        Checks.checkArgument(numberByPage <= defaultLimit, "Number of results per page cannot be more than %d", defaultLimit);
        // A missing page becomes 0, so the first page is returned.
        return taskSearchService.getTasksByRelease(tasksFilters,
                page != null ? page : 0,
                Optional.of(numberByPage).orElse(defaultLimit));
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/complete")
    public Response completeTask(@PathParam("taskId") @IdParam String taskId, CommentView comment) {
        // No permission check runs in this method; the id and the comment go straight to taskApi.
        // The same holds for skip, fail, abort, retry, start and reopen of a single task.
        taskApi.completeTask(taskId, fromView(comment));
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Timed
    @Path("complete")
    public BulkActionResultView completeTasks(CommentTasksView commentTasksView) {
        // Ids the caller may not transition are dropped without an error, so the result lists only
        // the ids passed on. Completing in bulk needs no comment.
        List<String> filteredTaskIds = permissions.filterTasksWithTaskTransitionPermission(commentTasksView.getTaskIds());
        // With nothing left, the empty list is returned as the result and the actor service is not
        // called. The other filtering bulk handlers follow the same pattern.
        if (filteredTaskIds.isEmpty()) {
            return new BulkActionResultView(filteredTaskIds);
        }
        return new BulkActionResultView(releaseActorService.completeTasks(filteredTaskIds, commentTasksView.getCommentText()));
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/skip")
    public Response skipTask(@PathParam("taskId") @IdParam String taskId, CommentView comment) {
        taskApi.skipTask(taskId, fromView(comment));
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Timed
    @Path("skip")
    public BulkActionResultView skipTasks(CommentTasksView comment) {
        // Only null is rejected here; an empty comment text passes, unlike the reopen check, which
        // also rejects "".
        Checks.checkNotNull(comment.getCommentText(), "Comment is mandatory when skipping tasks.");
        List<String> filteredTaskIds = permissions.filterTasksWithTaskTransitionPermission(comment.getTaskIds());
        if (filteredTaskIds.isEmpty()) {
            return new BulkActionResultView(filteredTaskIds);
        }
        // The skip is recorded against the authenticated user, which the complete, fail, retry and
        // abort bulk calls are not given.
        return new BulkActionResultView(releaseActorService.skipTasks(filteredTaskIds, comment.getCommentText(), User.AUTHENTICATED_USER));
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/fail")
    public Response failTask(@PathParam("taskId") @IdParam String taskId, CommentView comment) {
        taskApi.failTask(taskId, fromView(comment));
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Timed
    @Path("fail")
    public BulkActionResultView failTasks(CommentTasksView comment) {
        Checks.checkNotNull(comment.getCommentText(), "Comment is mandatory when failing tasks.");
        List<String> filteredTaskIds = permissions.filterTasksWithTaskTransitionPermission(comment.getTaskIds());
        if (filteredTaskIds.isEmpty()) {
            return new BulkActionResultView(filteredTaskIds);
        }
        return new BulkActionResultView(releaseActorService.failTasksManually(filteredTaskIds, comment.getCommentText()));
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/abort")
    public Response abortTask(@PathParam("taskId") @IdParam String taskId, CommentView comment) {
        taskApi.abortTask(taskId, fromView(comment));
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/retry")
    public Response retryTask(@PathParam("taskId") @IdParam String taskId, CommentView comment) {
        Task task = taskApi.retryTask(taskId, fromView(comment));
        // Unlike the other single-task transitions, the retried task is sent back in the response
        // body.
        return Response.status(Response.Status.OK).entity(task).build();
    }

    @POST
    @Timed
    @Path("retry")
    public BulkActionResultView retryTasks(CommentTasksView comment) {
        Checks.checkNotNull(comment.getCommentText(), "Comment is mandatory when retrying tasks.");
        List<String> filteredTaskIds = permissions.filterTasksWithTaskTransitionPermission(comment.getTaskIds());
        if (filteredTaskIds.isEmpty()) {
            return new BulkActionResultView(filteredTaskIds);
        }
        return new BulkActionResultView(releaseActorService.retryTasks(filteredTaskIds, comment.getCommentText()));
    }

    @POST
    @Timed
    @Path("abort")
    public BulkActionResultView abortTasks(CommentTasksView comment) {
        Checks.checkNotNull(comment.getCommentText(), "Comment is mandatory when aborting tasks.");
        List<String> filteredTaskIds = permissions.filterTasksWithTaskTransitionPermission(comment.getTaskIds());
        if (filteredTaskIds.isEmpty()) {
            return new BulkActionResultView(filteredTaskIds);
        }
        return new BulkActionResultView(releaseActorService.abortTasks(filteredTaskIds, comment.getCommentText()));
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/startNow")
    public Response startNow(@PathParam("taskId") @IdParam String taskId, CommentView comment) {
        taskApi.start(taskId, fromView(comment));
        return Response.status(Response.Status.OK).build();
    
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/reopen")
    public Response reopenTask(@PathParam("taskId") @IdParam String taskId, CommentView comment) {
        taskApi.reopenTask(taskId, fromView(comment));
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Timed
    @Path("reopen")
    public BulkActionResultView reopenTasks(CommentTasksView comment) {
        // Both null and "" are rejected, so reopening needs real comment text.
        Checks.checkArgument(!Strings.isNullOrEmpty(comment.getCommentText()), "Comment is mandatory when reopening tasks.");
        // The permission check covers every id and runs before the empty-list shortcut. Reopen
        // does not silently filter; it relies on this check passing for the whole list.
        permissions.checkReopenTasksInRelease(comment.getTaskIds());
        if (comment.getTaskIds().isEmpty()) {
            return new BulkActionResultView(Collections.emptyList());
        }
        return new BulkActionResultView(releaseActorService.reopenTasks(comment.getTaskIds(), comment.getCommentText()));
    }

    @GET
    @Timed
    @Path("{taskId:.*Task[^/-]*}/comments")
    public List<CommentView> getCommentsOfTask(@PathParam("taskId") @IdParam String taskId) {
        // The task is loaded without decorators just to run the view check; the comments come from
        // a separate query by id.
        Task task = taskService.findByIdIncludingArchived(taskId, ResolveOptions.WITHOUT_DECORATORS());
        permissions.checkViewTask(task);
        return taskService.getCommentsOfTask(taskId)
                .stream()
                .map(commentViewConverter::toFullView)
                .collect(Collectors.toList());
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/comments")
    public CommentView addComment(@PathParam("taskId") @IdParam String taskId, CommentView commentView) {
        // Check permissions
        permissions.checkIsAllowedToCommentOnTask(taskId);
        // execute api
        Comment comment = taskService.addComment(taskId, commentView.getText());
        // The stored comment, not the posted view, is converted, so the response shows what was
        // saved.
        return commentViewConverter.toFullView(comment);
    }

    @POST
    @Timed
    @Path("comments")
    public BulkActionResultView addCommentToTasks(CommentTasksView commentTasksView) {
        // Ids on which the caller may not comment are dropped. The rest all get the same text in
        // one call.
        List<String> filteredTaskIds = permissions.filterAllowedToCommentOnTasks(commentTasksView.getTaskIds());
        if (filteredTaskIds.isEmpty()) {
            return new BulkActionResultView(filteredTaskIds);
        }
        return new BulkActionResultView(taskService.addComments(filteredTaskIds, commentTasksView.getCommentText()));
    }

    @PUT
    @Path("/{taskId:.*/Task[^/]*}/variables")
    public TaskFullView updateInputVariables(@PathParam("taskId") String taskId, @QueryParam("modifiedAt") Long modifiedAt, List<Variable> variables) {
        // Who may work on the task, or else edit its release, as the service checks for each variable.
        if (!permissions.isAllowedToWorkOnTask(taskId)) {
            permissions.checkEdit(Ids.releaseIdFrom(taskId));
        }
        // List.of is immutable, so it is copied into a HashSet that can take the concurrency
        // directive below.
        Set<TaskUpdateDirective> updateDirectives = new HashSet<>(List.of(TaskUpdateDirective.UPDATE_USER_INPUT_TASK_VARIABLES_VALUES));
        if (isTaskConcurrencyCheckEnabled()) {
            updateDirectives.add(TaskUpdateDirective.UPDATE_VERIFY_CONCURRENT_MODIFICATION);
        }
        // modifiedAt is epoch milliseconds. For example 1700000000000 becomes a DateTime at that
        // instant, and a missing parameter is passed on as null.
        DateTime modifiedAtDate = modifiedAt != null ? new DateTime(modifiedAt) : null;
        // The cast needs the actor service to return a UserInputTask for this id; any other task
        // type would throw ClassCastException here.
        UserInputTask updatedTask = (UserInputTask) releaseActorService.updateTaskVariables(taskId, variables, modifiedAtDate, updateDirectives);
        return tasksViewConverter.toFullView(updatedTask, taskAccessService.getAllowedTaskTypesForAuthenticatedUser());
    }

    @PUT
    @Timed
    @Path("{taskId:.*Task[^/-]*}")
    public TaskFullView updateTask(@PathParam("taskId") @IdParam String taskId, TaskFullView updatedTask) {
        // The granular permission checker decides which update directives the caller has in this
        // release. The returned set must be mutable, because the concurrency directive may be
        // added to it.
        Set<TaskUpdateDirective> updateDirectives = taskPermissionChecker.getUpdateDirectives(Ids.releaseIdFrom(taskId));
        if (isTaskConcurrencyCheckEnabled()) {
            updateDirectives.add(TaskUpdateDirective.UPDATE_VERIFY_CONCURRENT_MODIFICATION);
        }

        // The incoming view is turned back into a domain task, and the directives limit what the
        // actor service applies from it.
        Task result = releaseActorService.updateTask(taskId, tasksViewConverter.toTask(updatedTask), updateDirectives);
        return tasksViewConverter.toFullView(result, taskAccessService.getAllowedTaskTypesForAuthenticatedUser());
    }

    @POST
    @Timed
    @Path("{taskId:.*Task[^/-]*}/changeType")
    public TaskFullView changeTaskType(@PathParam("taskId") @IdParam String taskId, @QueryParam("targetType") String targetType) {
        Task result = taskApi.changeTaskType(taskId, targetType);
        return tasksViewConverter.toFullView(result, taskAccessService.getAllowedTaskTypesForAuthenticatedUser());
    }

    @PUT
    @Timed
    @Path("reassign")
    public BulkActionResultView reassignTasks(ReassignTasksView reassignTasks) {
        // The check covers all ids and the new owner before the empty shortcut, so an empty list
        // still goes through the check first.
        permissions.checkReassignTasks(reassignTasks.getTaskIds(), reassignTasks.getOwner());
        if (reassignTasks.getTaskIds().isEmpty()) {
            return new BulkActionResultView(Collections.emptyList());
        }
        // Team and owner from the body are applied together to every listed task.
        return new BulkActionResultView(releaseActorService.reassignTasks(reassignTasks.getTaskIds(), reassignTasks.getTeam(), reassignTasks.getOwner()));
    }

    @PUT
    @Timed
    @Path("{taskId:.*Task[^/-]*}/owner")
    public void reassignToOwner(@PathParam("taskId") @IdParam String taskId, TaskFullView updatedTask) {
        // A missing body yields a null owner, which is how removeOwner clears the owner through
        // this same path.
        String newOwner = updatedTask != null ? updatedTask.getOwnerUsername() : null;
        // The check covers both the task and the target user, including the null owner case.
        permissions.checkReassignTaskToUser(taskId, newOwner);
        releaseActorService.reassignTaskToOwner(taskId, newOwner);

    }

    @DELETE
    @Timed
    @Path("{taskId:.*Task[^/-]*}/owner")
    public void removeOwner(@PathParam("taskId") @IdParam String taskId) {
        reassignToOwner(taskId, null);
    }

    @PUT
    @Timed
    @Path("{taskId:.*Task[^/-]*}/team")
    public void reassignToTeam(@PathParam("taskId") @IdParam String taskId, TaskFullView updatedTask) {
        // Unlike the read endpoints, this uses findById rather than the archived-including lookup.
        final Task task = taskService.findById(taskId);
        permissions.checkReassignTaskPermission(task, task.getRelease());
        String previousTeam = task.getTeam();
        String newTeam = updatedTask != null ? updatedTask.getTeam() : null;
        // Objects.equal treats two nulls as equal. Moving a task from team "Ops" to "Ops", or
        // removing the team from a task that has none, sends nothing to the actor service.
        if(!Objects.equal(newTeam, previousTeam)) {

            releaseActorService.reassignTaskToTeam(taskId, newTeam);
        }
    }

    @DELETE
    @Timed
    @Path("{taskId:.*Task[^/-]*}/team")
    public void removeTeam(@PathParam("taskId") @IdParam String taskId) {
        // Passing null reuses reassignToTeam, which clears the team only when the task has one.
        reassignToTeam(taskId, null);
    }

    /**
     * Mapped to DELETE on /tasks itself, with the ids in the request body.
     */
    @DELETE
    public BulkActionResultView deleteTasks(List<String> taskIds) {
        // All ids are checked before anything is deleted, and an empty list still passes through
        // this check.
        permissions.checkDeleteTasks(taskIds);
        if (taskIds.isEmpty()) {
            return new BulkActionResultView(Collections.emptyList());
        }
        return new BulkActionResultView(releaseActorService.deleteTasks(taskIds));
    }

    @DELETE
    @Timed
    @Path("{taskId:.*Task[^/-]*}")
    public void deleteTask(@PathParam("taskId") @IdParam String taskId) {
        taskApi.delete(taskId);
    }

    @POST
    @Timed
    @Path("poll")
    public List<TaskPollingView> poll(DomainIdsForm form) {
        // Only id, status and status line are copied into each polling view, so a poll request
        // stays light.
        List<TaskBasicData>  taskList = taskService.findTasksForPolling(form.getIds());
        return taskList.stream().map(taskData -> {
            TaskPollingView view = new TaskPollingView();
            view.setId(taskData.taskId());
            view.setStatus(taskData.status());
            view.setStatusLine(taskData.statusLine());
            return view;
        }).collect(Collectors.toList());
    }

    @GET
    @Timed
    @Path("task-definitions")
    public Collection<TaskDefinition> getTaskDefinitions() {
        return taskAccessService.getTaskDefinitions();
    }

    @GET
    @Timed
    @Path("task-definitions/{scriptDefinitionType}")
    public TaskWithPropertiesDefinition getCustomScriptProperties(@PathParam("scriptDefinitionType") String scriptDefinitionType) {
        // Type.valueOf resolves the path string to a registered type, and the definition is built
        // from it.
        return new TaskWithPropertiesDefinition(Type.valueOf(scriptDefinitionType));
    }

    @GET
    @Timed
    @Path("types-access")
    public List<TaskAccessView> getTaskAccesses() {
        // Both reading and changing the type access list need platform admin rights.
        permissions.check(PlatformPermissions.ADMIN);
        return taskAccessService.getTaskAccesses();
    }

    @PUT
    @Timed
    @Path("types-access")
    public void updateTaskAccesses(List<TaskAccessView> taskAccesses) {
        permissions.check(PlatformPermissions.ADMIN);
        taskAccessService.updateTaskAccesses(taskAccesses);
    }

    @GET
    @Timed
    @Path("{taskId:.*Task[^/-]*}/release")
    public TaskReleaseView getTaskRelease(@PathParam("taskId") @IdParam String taskId) {
        Task task = taskService.findByIdIncludingArchived(taskId);
        permissions.checkViewTask(task);
        // The release id comes from the task id prefix, and the release is also looked up
        // including archived ones.
        Release release = releaseService.findByIdIncludingArchived(Ids.releaseIdFrom(taskId));
        return new TaskReleaseView(task, release);
    }


    @GET
    @Path("tags")
    public Set<String> getAllTags() {
        // The tag lookup is called with 500 as its argument.
        return taskService.getAllTags(500);
    }

    private com.torrotro.xlrelease.api.v1.forms.Comment fromView(final CommentView comment) {
        // The comment must not be null, since its text is read directly. Only the text is copied
        // into the API form.
        return new com.torrotro.xlrelease.api.v1.forms.Comment(comment.getText());
    }

    @Path("{taskId:.*Task[^/-]*}/watchers")
    @POST
    public Set<UserView> addWatcher(@PathParam("taskId") @IdParam String taskId, UserView watcherView) {
        // A username that is null, empty or only spaces is rejected before any permission check.
        if (watcherView.getUsername() == null || watcherView.getUsername().trim().isEmpty()) {
            throw new IllegalArgumentException("Username should not be null or empty");
        }
        // allow to add yourself as watcher
        if (!User.AUTHENTICATED_USER.getName().equals(watcherView.getUsername())) {
            // Adding yourself needs no edit rights. Adding anyone else needs edit-task rights on
            // the task's release.
            permissions.checkEditTask(Ids.releaseIdFrom(taskId));
        }
        // The watcher command runs through the actor for this task. Its result is cast to the
        // updated set of usernames.
        Set<String> watchers = (Set<String>) releaseActorService.executeCommand(taskId, new TaskWatcherExecutionActorMessages.AddWatcher(taskId, watcherView.getUsername()));
        return convertToView(watchers);
    }

    @Path("{taskId:.*Task[^/-]*}/watchers/{username}")
    @DELETE
    public Set<UserView> removeWatcher(@PathParam("taskId") @IdParam String taskId, @PathParam("username") String username) {
        // allow to remove yourself as watcher
        if (!User.AUTHENTICATED_USER.getName().equals(username)) {
            // As with adding, removing yourself skips the edit-task check. The username is not
            // checked for blank values here.
            permissions.checkEditTask(Ids.releaseIdFrom(taskId));
        }
        Set<String> watchers = (Set<String>) releaseActorService.executeCommand(taskId, new TaskWatcherExecutionActorMessages.RemoveWatcher(taskId, username));
        return convertToView(watchers);
    }

    @Path("{taskId:.*Task[^/-]*}/watchers")
    @PUT
    public Set<UserView> updateWatchers(@PathParam("taskId") @IdParam String taskId, Set<UserView> watchersView) {
        // Replacing the whole list always needs edit-task rights, even if the list only names the
        // caller.
        permissions.checkEditTask(Ids.releaseIdFrom(taskId));
        // Collecting to a set merges duplicate usernames.
        Set<String> watchers = watchersView.stream().map(UserView::getUsername).collect(Collectors.toSet());
        Set<String> updatedWatchers = (Set<String>) releaseActorService.executeCommand(taskId, new TaskWatcherExecutionActorMessages.UpdateWatchers(taskId, watchers));
        return convertToView(updatedWatchers);
    }

    private Set<UserView> convertToView(Set<String> watchers) {
        // Each username is turned into a user view, and the output is also a set.
        return watchers.stream().map(username -> userViewConverter.toUserView(username)).collect(Collectors.toSet());
    }

    @POST
    @Path("{taskId:.*Task[^/-]*}/execution/{executionId}/log/follow")
    public void followLog(@PathParam("taskId") @IdParam String taskId, @PathParam("executionId") String executionId) {
        Task task = taskService.findByIdIncludingArchived(taskId, ResolveOptions.WITHOUT_DECORATORS());
        // Following a log needs view rights on the task, which is loaded without decorators just
        // for this check.
        permissions.checkViewTask(task);
        taskExecutionLogService.watch(taskId, executionId);
    }

    @POST
    @Path("{taskId:.*Task[^/-]*}/execution/{executionId}/log/pong")
    public void pong(@PathParam("taskId") @IdParam String taskId, @PathParam("executionId") String executionId) {
        // Only the execution id is passed on. The task id in the path serves only to match the
        // route, and no permission check runs here.
        taskExecutionLogService.pong(executionId);
    }

    @DELETE
    @Path("{taskId:.*Task[^/-]*}/execution/{executionId}/log/follow")
    public void unfollowLog(@PathParam("taskId") @IdParam String taskId, @PathParam("executionId") String executionId) {
        // Stopping is keyed by execution id alone, as with pong.
        taskExecutionLogService.stopWatch(executionId);
    }

    @GET
    @Path("{taskId:.*Task[^/-]*}/execution/{executionId}/log")
    @Produces("text/plain")
    public Response log(@PathParam("taskId") @IdParam String taskId, @PathParam("executionId") String executionId,
                        @QueryParam("job") @DefaultValue("9223372036854775807") Long job, @QueryParam("chunk") @DefaultValue("9223372036854775807") Long chunk) {
        Task task = taskService.findByIdIncludingArchived(taskId, ResolveOptions.WITHOUT_DECORATORS());
        permissions.checkViewTask(task);
        // The log is sent as a plain-text file named after the execution. The lambda writes the
        // fetched log into the output stream it is handed.
        return ResponseHelper.streamFile(
                "task-execution-" + executionId + ".log",
                output -> taskExecutionLogService.fetch(taskId, executionId, output, job, chunk),
                "text/plain"
        );
    }

    @GET
    @Path("{taskId:.*Task[^/-]*}/executions")
    public List<TaskExecutionLogView> getTaskExecutions(@PathParam("taskId") @IdParam String taskId) {
        Task task = taskService.findByIdIncludingArchived(taskId, ResolveOptions.WITHOUT_DECORATORS());
        permissions.checkViewTask(task);
        return taskExecutionLogService.fetchAllExecutions(taskId);
    }

    @POST
    @Path("{taskId:.*Task[^/-]*}/follow")
    public void followTask(@PathParam("taskId") @IdParam String taskId) {
        Task task = taskService.findByIdIncludingArchived(taskId, ResolveOptions.WITHOUT_DECORATORS());
        permissions.checkViewTask(task);

        // The topic is the id of the loaded task, not the raw path value.
        sseService.subscribeTopicToUser(task.getId());
    }

    @DELETE
    @Path("{taskId:.*Task[^/-]*}/follow")
    public void unfollowTask(@PathParam("taskId") @IdParam String taskId) {
        // The task is loaded to get its id for the topic; no view check runs before unsubscribing.
        Task task = taskService.findByIdIncludingArchived(taskId, ResolveOptions.WITHOUT_DECORATORS());
        sseService.unsubscribeTopicToUser(task.getId());
    }

    private boolean isTaskConcurrencyCheckEnabled() {
        // Read on every call, so updateTask and updateInputVariables add the concurrency directive
        // only while the feature is on.
        return taskUpdateVersioningFeature.concurrentTaskModificationProtectionEnabled();
    }
}
