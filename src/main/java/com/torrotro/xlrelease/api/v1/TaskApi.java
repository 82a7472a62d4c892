package com.torrotro.xlrelease.api.v1;

import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.v1.forms.Comment;
import com.torrotro.xlrelease.api.v1.forms.Condition;
import com.torrotro.xlrelease.api.v1.forms.StartTask;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.param.IdParam;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.util.List;

/**
 * The public API of tasks. Release, phase, task, condition, dependency and attachment ids in paths
 * and queries are whole ids ({@code Applications/Folder1/Release1/Phase1/Task1}) or their view form
 * ({@code Folder1-Release1-Phase1-Task1}); the overloads without HTTP annotations are for scripts.
 */
@Path("/api/v1/tasks")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface TaskApi extends ApiService {

    String TASK = "{taskId:.*Task[^/-]*}";
    String CONDITION = "{conditionId:.*GateCondition[^/-]*}";

    @Override
    default String serviceName() {
        return "taskApi";
    }

    /** Attaches the files of the multipart body to the task. */
    @POST
    @Path(TASK + "/attachments")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    List<Attachment> addAttachments(@PathParam("taskId") @IdParam String taskId, @Context HttpServletRequest request) throws IOException;

    Attachment addAttachment(String taskId, String fileName, byte[] fileByteArray);

    @DELETE
    @Path(TASK + "/attachments/{attachmentId:.*Attachment[^/-]*}")
    void deleteAttachment(@PathParam("taskId") @IdParam String taskId, @PathParam("attachmentId") @IdParam String attachmentId);

    @GET
    @Path(TASK)
    Task getTask(@PathParam("taskId") @IdParam String taskId);

    /** Copies the task into the phase or task group, at the position. */
    @POST
    @Path(TASK + "/copy")
    Task copyTask(@PathParam("taskId") @IdParam String taskId, @QueryParam("targetContainerId") @IdParam String targetContainerId,
                  @QueryParam("targetPosition") int targetPosition);

    Task updateTask(Task task);

    @PUT
    @Path(TASK)
    Task updateTask(@PathParam("taskId") @IdParam String taskId, Task task);

    Task updateTask(String taskId, Task task, boolean overrideLock);

    /** Turns the task into one of the target type (such as {@code xlrelease.ScriptTask}). */
    @POST
    @Path(TASK + "/changeType")
    Task changeTaskType(@PathParam("taskId") @IdParam String taskId, @QueryParam("targetType") String targetType);

    Task addTask(String containerId, Task task);

    /** Adds the task to the phase or task group, at the position or last. */
    @POST
    @Path("{containerId:.*(Phase|Task)[^/-]*}/tasks")
    Task addTask(@PathParam("containerId") @IdParam String containerId, Task task, @QueryParam("position") Integer position);

    @POST
    @Path(TASK + "/complete")
    Task completeTask(@PathParam("taskId") @IdParam String taskId, Comment comment);

    Task completeTask(String taskId, String comment);

    @POST
    @Path(TASK + "/skip")
    Task skipTask(@PathParam("taskId") @IdParam String taskId, Comment comment);

    Task skipTask(String taskId, String comment);

    @POST
    @Path(TASK + "/fail")
    Task failTask(@PathParam("taskId") @IdParam String taskId, Comment comment);

    Task failTask(String taskId, String comment);

    @POST
    @Path(TASK + "/abort")
    Task abortTask(@PathParam("taskId") @IdParam String taskId, Comment comment);

    Task abortTask(String taskId, String comment);

    @POST
    @Path(TASK + "/retry")
    Task retryTask(@PathParam("taskId") @IdParam String taskId, Comment comment);

    Task retryTask(String taskId, String comment);

    /** Starts a pending task now, without waiting for its scheduled start date. */
    @POST
    @Path(TASK + "/startNow")
    Task start(@PathParam("taskId") @IdParam String taskId, Comment comment);

    Task start(String taskId, String comment);

    Task start(Task task, List<Variable> variables);

    /** Starts a task waiting for input with the values of its variables. */
    @POST
    @Path(TASK + "/start")
    Task start(@PathParam("taskId") @IdParam String taskId, StartTask startTask);

    @POST
    @Path(TASK + "/reopen")
    Task reopenTask(@PathParam("taskId") @IdParam String taskId, Comment comment);

    Task reopenTask(String taskId, String comment);

    @GET
    @Path(TASK + "/variables")
    List<Variable> getVariables(@PathParam("taskId") @IdParam String taskId);

    /** Sets the values of the variables of a user input task. */
    @PUT
    @Path(TASK + "/variables")
    List<Variable> updateInputVariables(@PathParam("taskId") @IdParam String taskId, List<Variable> variables);

    @POST
    @Path(TASK + "/comment")
    Task commentTask(@PathParam("taskId") @IdParam String taskId, Comment comment);

    Task commentTask(String taskId, String comment);

    @PUT
    @Path(TASK + "/assign/{username}")
    Task assignTask(@PathParam("taskId") @IdParam String taskId, @PathParam("username") String username);

    /** The tasks of the release with the title, in the phases with phaseTitle when given. */
    @GET
    @Path("byTitle")
    List<Task> searchTasksByTitle(@QueryParam("taskTitle") String taskTitle, @QueryParam("phaseTitle") String phaseTitle,
                                  @QueryParam("releaseId") @IdParam String releaseId);

    Task newTask();

    Task newTask(String type);

    Comment newComment(String commentText);

    @DELETE
    @Path(TASK)
    void delete(@PathParam("taskId") @IdParam String taskId);

    @DELETE
    @Path("{dependencyId:.*Dependency[^/-]*}")
    void deleteDependency(@PathParam("dependencyId") @IdParam String dependencyId);

    /**
     * Makes the gate depend on the target: a release, phase or task by its whole id
     * ({@code Applications/Folder1/Release1}), or a variable ({@code ${name}}) holding one.
     */
    @POST
    @Path(TASK + "/dependencies")
    Dependency addDependency(@PathParam("taskId") @IdParam String taskId, @QueryParam("targetId") String targetId);

    @POST
    @Path(TASK + "/conditions")
    GateCondition addCondition(@PathParam("taskId") @IdParam String taskId, Condition condition);

    /** Checks or unchecks the condition; changing its title needs edit rights on the release. */
    @PUT
    @Path(CONDITION)
    GateCondition updateCondition(@PathParam("conditionId") @IdParam String conditionId, Condition condition);

    GateCondition updateCondition(GateCondition condition);

    @DELETE
    @Path(CONDITION)
    void deleteCondition(@PathParam("conditionId") @IdParam String conditionId);

    @PUT
    @Path(TASK + "/lock")
    void lockTask(@PathParam("taskId") @IdParam String taskId);

    @DELETE
    @Path(TASK + "/lock")
    void unlockTask(@PathParam("taskId") @IdParam String taskId);
}
