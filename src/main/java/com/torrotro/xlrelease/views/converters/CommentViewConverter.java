/*
 * Pairs a comment with the user view of its author, looking the author up through
 * UserViewConverter.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.views.CommentView;

import org.springframework.stereotype.Component;

/**
 * A comment with its author's user view.
 */
@Component
public class CommentViewConverter {
    private final UserViewConverter userViewConverter;

    public CommentViewConverter(UserViewConverter userViewConverter) {
        this.userViewConverter = userViewConverter;
    }

    public CommentView toFullView(Comment comment) {
        // A comment with no author gets a null user view, and no lookup is made.
        return new CommentView(comment, comment.getAuthor() == null ? null : userViewConverter.toUserView(comment.getAuthor()));
    }
}
