package com.torrotro.xlrelease.api.v1.forms;

/**
 * The body of the public task transitions and task comments: the text of the comment.
 */
public class Comment {
    private String comment;

    public Comment() {
    }

    public Comment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
