/*
 * Pairs a list of task ids with one comment text; it is built empty and filled through the
 * setters, or filled at once by the two-argument constructor.
 */
package com.torrotro.xlrelease.views;

import java.util.List;

public class CommentTasksView {
    private List<String> taskIds;
    private String commentText;

    public CommentTasksView() {
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list show through this
     * view.
     */
    public CommentTasksView(final List<String> taskIds, final String commentText) {
        this.taskIds = taskIds;
        this.commentText = commentText;
    }

    public List<String> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(final List<String> taskIds) {
        this.taskIds = taskIds;
    }

    public String getCommentText() {
        return commentText;
    }

    public void setCommentText(final String commentText) {
        this.commentText = commentText;
    }
}
