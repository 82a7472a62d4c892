package com.torrotro.xlrelease.builder;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Comment;

import java.util.Date;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * Builds a {@link Comment} without text: its text is set afterwards within the limit given here.
 */
public class CommentBuilder {
    private final Comment comment;

    private CommentBuilder() {
        this.comment = Type.valueOf(Comment.class).getDescriptor().newInstance(null);
    }

    public static CommentBuilder newComment() {
        return new CommentBuilder();
    }

    public CommentBuilder withId(String id) {
        comment.setId(id);
        return this;
    }

    /** The creation date is also the date the text was last set. */
    public CommentBuilder withCreationDate(Date creationDate) {
        comment.setCreationDate(creationDate);
        comment.setDate(creationDate);
        return this;
    }

    /** The maximum size of the comment's text: it must leave room for some text. */
    public CommentBuilder withLimit(int limit) {
        checkArgument(limit > 0, "The maximum comment size must be positive, was %s", limit);
        return this;
    }

    public CommentBuilder withAuthor(String author) {
        comment.setAuthor(author);
        return this;
    }

    public Comment build() {
        return comment;
    }
}
