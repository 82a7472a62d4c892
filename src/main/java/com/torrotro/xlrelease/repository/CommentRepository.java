package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;

import scala.collection.Seq;

/**
 * The comments of the tasks, in the documents of their releases. The id of a comment is a child of
 * the id of its task. Methods that read one comment throw
 * {@link com.torrotro.deployit.exception.NotFoundException} when there is none with the id.
 */
public interface CommentRepository {

    Comment findById(String commentId);

    Seq<Comment> findByTask(String taskId);

    void create(Comment comment);

    /** Sets the text of the comment, and now as the date its text was set. */
    void update(String commentId, String text);

    void delete(Comment comment);

    /** Gives the task its stored comments. */
    void decorate(Task task);
}
