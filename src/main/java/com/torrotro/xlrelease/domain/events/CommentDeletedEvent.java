/*
 * Event announcing that a comment was removed from a task, carrying both the task and the comment
 * in final fields set only by the constructor.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;

public class CommentDeletedEvent extends XLReleaseEvent {
    private final Task task;
    private final Comment comment;

    public CommentDeletedEvent(Task task, Comment comment) {
        this.task = task;
        this.comment = comment;
    }

    public Task task() {
        return task;
    }

    public Comment comment() {
        return comment;
    }
}
