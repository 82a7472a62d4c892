/*
 * Creates, edits, appends to and deletes task comments, keeping the task's in-memory comment list,
 * the comment repository and the event bus in step. Every write of comment text goes through
 * CommentServiceHelper with the task's maximum comment size, a prefix and COMMENT_SUFFIX, so
 * over-long text is cut and marked. Script output uses COMMENT_PREFIX_SCRIPT, which points to the
 * log attachment, and the other paths use COMMENT_PREFIX_MANUAL. Each change mutates the domain
 * object, persists, then publishes an event. Edits clone the comment first so the update event
 * carries both the old and the new state.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.builder.CommentBuilder;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.CommentCreatedEvent;
import com.torrotro.xlrelease.domain.events.CommentDeletedEvent;
import com.torrotro.xlrelease.domain.events.CommentUpdatedEvent;
import com.torrotro.xlrelease.domain.utils.CommentServiceHelper;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.CommentRepository;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.serialization.json.repository.ResolveOptions;
import com.torrotro.xlrelease.user.User;

import io.micrometer.core.annotation.Timed;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import scala.jdk.javaapi.CollectionConverters;

@Repository
public class CommentService {

    /**
     * String.format expands each %n to the platform line separator, so the horizontal-rule block
     * between notice and text follows the host's line ending.
     */
    public static final String COMMENT_PREFIX_SCRIPT = String.format("This comment was too long and has been cut off at the end. See the `script_output.log` attachment for the full log.%n%n---%n%n");
    public static final String COMMENT_PREFIX_MANUAL = String.format("This comment was too long and has been cut off at the end.%n%n---%n%n");
    /**
     * Appended after truncated text; it mirrors the prefix's separator block before the marker.
     */
    public static final String COMMENT_SUFFIX = String.format("%n%n---%n%n[...truncated...]");

    private static final Logger logger = LoggerFactory.getLogger(CommentService.class);

    private final CiIdService ciIdService;
    private final XLReleaseEventBus eventBus;
    private final CommentRepository commentRepository;
    private final TaskRepository taskRepository;

    @Autowired
    public CommentService(CiIdService ciIdService, XLReleaseEventBus eventBus, CommentRepository commentRepository, TaskRepository taskRepository) {
        this.ciIdService = ciIdService;
        this.eventBus = eventBus;
        this.commentRepository = commentRepository;
        this.taskRepository = taskRepository;
    }

    @Timed
    public Comment create(Task task, Comment comment) {
        // Keeps a creation date supplied on the incoming comment, otherwise uses now; this path
        // never asks for notification.
        Date creationDate = comment.getCreationDate() != null ? comment.getCreationDate() : new Date();
        return createComment(task, comment.getText(), comment.getAuthor(), creationDate, false, COMMENT_PREFIX_MANUAL);
    }

    @Timed
    public Comment create(String taskId, String text, User author, boolean notify) {
        Task task = taskRepository.findById(taskId, ResolveOptions.WITH_DECORATORS());
        return create(task, text, author, notify);
    }

    @Timed
    public Comment create(Task task, String text, User author, boolean notify) {
        // Only the user's name is stored as author, so a null author throws NullPointerException
        // here.
        return createComment(task, text, author.getName(), new Date(), notify, COMMENT_PREFIX_MANUAL);
    }

    public Comment create(Task task, String text, String author, boolean notify) {
        return createComment(task, text, author, new Date(), notify, COMMENT_PREFIX_MANUAL);
    }

    @Timed
    public Comment update(Task task, String commentId, String text) {
        Comment comment = commentRepository.findById(commentId);
        Comment original = CiCloneHelper.cloneCi(comment);
        int maxCommentSize = task.getMaxCommentSize();
        // Identical text skips the whole update: no helper call, no persist and no event, and the
        // stored comment is returned as is. text must be non-null, since equals is called on it.
        if (!text.equals(comment.getText())) {
            // Edited text is truncated with the manual prefix even if the comment was first
            // written by the script path.
            CommentServiceHelper.updateCommentText(comment, text, maxCommentSize, COMMENT_PREFIX_MANUAL, COMMENT_SUFFIX);
            task.updateComment(original, comment);
            commentRepository.update(comment.getId(), comment.getText());
            // The event gets the clone taken before editing and the edited comment, so listeners
            // can compare old and new text.
            eventBus.publish(new CommentUpdatedEvent(task, original, comment));
        }
        return comment;
    }

    @Timed
    public String appendComment(Task task, String commentId, String commentText) {
        String updatedCommentId = commentId;
        try {
            int maxCommentSize = task.getMaxCommentSize();
            if (Strings.isBlank(updatedCommentId)) {
                Comment comment = createComment(task, commentText, User.LOG_OUTPUT.getName(), new Date(), false, COMMENT_PREFIX_SCRIPT);
                updatedCommentId = comment.getId();
            } else {
                Comment comment = commentRepository.findById(updatedCommentId);
                Comment original = CiCloneHelper.cloneCi(comment);
                // Appending uses the script prefix and suffix, so when the combined text exceeds
                // the task's maximum size it is cut and marked as pointing to the log attachment.
                CommentServiceHelper.appendCommentText(comment, commentText, maxCommentSize, COMMENT_PREFIX_SCRIPT, COMMENT_SUFFIX);
                task.updateComment(original, comment);
                commentRepository.update(comment.getId(), comment.getText());
                eventBus.publish(new CommentUpdatedEvent(task, original, comment));
            }
        } catch (Exception exception) {
            logger.warn("Unable to update Digital.ai Release task: '{}'", task.getId(), exception);
        }
        return updatedCommentId;
    }

    /**
     * The comment joins the task's list before it is persisted; the event carries the author
     * string and the notify flag given by the caller.
     */
    private Comment createComment(Task task, String commentText, String commentAuthor, Date creationDate, boolean notify, String prefix) {
        Comment comment = buildComment(task, commentText, commentAuthor, creationDate, prefix, COMMENT_SUFFIX);
        task.getComments().add(comment);
        logger.debug("Creating comment: {}", comment);

        commentRepository.create(comment);
        eventBus.publish(new CommentCreatedEvent(task, comment, commentAuthor, notify));
        return comment;
    }

    /**
     * Builds an empty comment with an id under the task and the task's size limit, then sets its
     * text through appendCommentText. A new comment is therefore truncated by the same rule as an
     * append.
     */
    public Comment buildComment(Task task, String commentText, String author, Date creationDate, String prefix, String suffix) {
        int maxCommentSize = task.getMaxCommentSize();

        Comment comment = CommentBuilder.newComment()
                .withId(ciIdService.getUniqueId(Type.valueOf(Comment.class), task.getId()))
                .withCreationDate(creationDate)
                .withLimit(maxCommentSize)
                .withAuthor(author)
                .build();

        CommentServiceHelper.appendCommentText(comment, commentText, maxCommentSize, prefix, suffix);
        return comment;
    }

    public void decorate(Task task) {
        commentRepository.decorate(task);
    }

    public List<Comment> findByTask(String taskId) {
        // The repository returns a Scala collection, which is converted to a Java List for
        // callers.
        return CollectionConverters.asJava(commentRepository.findByTask(taskId));
    }

    @Timed
    public void delete(Task task, final String commentId) {
        // Deleted from the repository first, then removed from the task's list by List.remove,
        // which matches using Comment's equals; the event follows both.
        Comment comment = commentRepository.findById(commentId);

        commentRepository.delete(comment);
        task.getComments().remove(comment);
        eventBus.publish(new CommentDeletedEvent(task, comment));
    }

}
