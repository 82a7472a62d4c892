package com.torrotro.xlrelease.domain.utils;

import com.torrotro.xlrelease.domain.Comment;

/**
 * Sets or appends the text of a comment within the maximum comment size of its task. Text over the
 * size is cut at the end and framed by the prefix and the suffix given, which together with the
 * kept text fill at most the maximum size.
 */
public final class CommentServiceHelper {

    private CommentServiceHelper() {
    }

    /** Replaces the text of the comment. */
    public static void updateCommentText(Comment comment, String text, int maxCommentSize, String prefix, String suffix) {
        comment.setText(fit(text == null ? "" : text, maxCommentSize, prefix, suffix));
    }

    /** Adds the text at the end of the comment's text; a comment already cut off stays as it is. */
    public static void appendCommentText(Comment comment, String text, int maxCommentSize, String prefix, String suffix) {
        String current = comment.getText() == null ? "" : comment.getText();
        if (isTruncated(current, prefix, suffix)) {
            return;
        }
        comment.setText(fit(current + (text == null ? "" : text), maxCommentSize, prefix, suffix));
    }

    private static boolean isTruncated(String text, String prefix, String suffix) {
        return !text.isEmpty() && text.startsWith(prefix) && text.endsWith(suffix);
    }

    private static String fit(String text, int maxCommentSize, String prefix, String suffix) {
        if (text.length() <= maxCommentSize) {
            return text;
        }
        int room = maxCommentSize - prefix.length() - suffix.length();
        if (room <= 0) {
            return text.substring(0, Math.max(maxCommentSize, 0));
        }
        return prefix + text.substring(0, room) + suffix;
    }
}
