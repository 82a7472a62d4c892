/*
 * Handles REST updates and deletions of task comments under /comments. Each request takes the task
 * id as the parent of the comment id and derives the release id from that task. It runs the task's
 * comment-permission check and then requires the caller either to be able to edit the release's
 * tasks or to be the comment's author. Only after that does it load the task with decorators and
 * delegate the change to CommentService. Both endpoints apply the same permission rule and differ
 * only in the service call and the error message.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.param.IdParam;
import com.torrotro.xlrelease.repository.CommentRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.PermissionContext;
import com.torrotro.xlrelease.serialization.json.repository.ResolveOptions;
import com.torrotro.xlrelease.service.CommentService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.views.CommentView;
import com.torrotro.xlrelease.views.converters.CommentViewConverter;

import io.micrometer.core.annotation.Timed;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static java.lang.String.format;

@Path("/comments")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class CommentResource {

    private final CommentService commentService;
    private final CommentRepository commentRepository;
    private final TaskRepository taskRepository;
    private final PermissionChecker permissions;
    private final CommentViewConverter commentViewConverter;

    @Autowired
    public CommentResource(CommentService commentService, CommentRepository commentRepository, TaskRepository taskRepository, PermissionChecker permissions, CommentViewConverter commentViewConverter) {
        this.commentService = commentService;
        this.commentRepository = commentRepository;
        this.taskRepository = taskRepository;
        this.permissions = permissions;
        this.commentViewConverter = commentViewConverter;
    }



    /**
     * Updates specified comment
     *
     * @param commentId   Comment id
     * @param commentView Comment details
     * @return Comment details
     */
    @PUT
    @Path("{commentId}")
    @Timed
    public CommentView updateComment(@IdParam @PathParam("commentId") String commentId,
                                     CommentView commentView) {

        // The comment id's parent id is its task id, so no repository lookup is needed to find the
        // task.
        final String taskId = Ids.getParentId(commentId);
        final String releaseId = Ids.releaseIdFrom(taskId);
        PermissionContext pc = permissions.context();
        // This comment-permission check runs first, and the edit-or-author test below is an extra
        // condition on top of it.
        pc.checkIsAllowedToCommentOnTask(taskId);
        // Release task editors may change any comment; everyone else must be the author, matched
        // case-insensitively. Because of short-circuiting, the comment is only read from the
        // repository when the caller lacks edit rights.
        if (!pc.canEditTask(releaseId) && !User.AUTHENTICATED_USER.getName().equalsIgnoreCase(commentRepository.findById(commentId).getAuthor())) {
            throw PermissionDeniedException.withMessage(format("You cannot comment on task [%s].", taskId));
        }
        // The task is loaded only after permission checks pass and is passed whole to the service
        // together with the comment id and the new text.
        Task task = taskRepository.findById(taskId, ResolveOptions.WITH_DECORATORS());
        Comment comment = commentService.update(task, commentId, commentView.getText());
        // Returns the stored comment as converted by the service, not the text sent in the
        // request.
        return commentViewConverter.toFullView(comment);
    }

    /**
     * Delete specified comment
     *
     * @param commentId   Comment id
     * @param commentView Comment details
     */
    @DELETE
    @Path("{commentId}")
    @Timed
    public void deleteComment(@IdParam @PathParam("commentId") String commentId,
                              CommentView commentView) {
        // Ids are derived the same way as in updateComment, so a comment id always maps to one
        // task and one release.
        final String taskId = Ids.getParentId(commentId);
        final String releaseId = Ids.releaseIdFrom(taskId);

        PermissionContext pc = permissions.context();
        pc.checkIsAllowedToCommentOnTask(taskId);
        // Applies the same author-or-editor rule as updateComment, so an author without edit
        // rights can delete their own comment.
        if (!pc.canEditTask(releaseId) && !User.AUTHENTICATED_USER.getName().equalsIgnoreCase(commentRepository.findById(commentId).getAuthor())) {
            throw PermissionDeniedException.withMessage(format("You cannot delete comment on task [%s].", taskId));
        }
        Task task = taskRepository.findById(taskId, ResolveOptions.WITH_DECORATORS());
        commentService.delete(task, commentId);
    }
}
