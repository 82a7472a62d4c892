/*
 * Event announcing a new comment on a task, carrying the task, the comment, the author's name and
 * a notify flag, all fixed at construction.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;

public class CommentCreatedEvent extends XLReleaseEvent {
    private final Task task;
    private final Comment comment;
    private final String author;
    /**
     * Set by whoever raises the event; this class only passes it on through isNotify.
     */
    private final boolean notify;

    public CommentCreatedEvent(Task task, Comment comment, String author, boolean notify) {
        this.task = task;
        this.comment = comment;
        this.author = author;
        this.notify = notify;
    }

    public Task task() {
        return task;
    }

    public Comment comment() {
        return comment;
    }

    public String author() {
        return author;
    }

    public boolean isNotify() {
        return notify;
    }
}
