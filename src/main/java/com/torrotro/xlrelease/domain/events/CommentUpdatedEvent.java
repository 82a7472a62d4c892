/*
 * Event announcing an edited comment on a task, carrying the comment from before and after the
 * edit so that listeners can compare them.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;

public class CommentUpdatedEvent extends XLReleaseEvent {
    private final Task task;
    /**
     * The comment as it was before the change; updated holds its new state.
     */
    private final Comment original;
    private final Comment updated;

    public CommentUpdatedEvent(Task task, Comment original, Comment updated) {
        this.task = task;
        this.original = original;
        this.updated = updated;
    }

    public Task task() {
        return task;
    }

    public Comment original() {
        return original;
    }

    public Comment updated() {
        return updated;
    }
}
