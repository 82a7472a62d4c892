package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.scheduler.logs.TaskExecutionLogService;
import com.torrotro.xlrelease.service.CommentService;

import java.util.function.Function;

/**
 * Appends each flushed piece of a script's output to the task's output comment, created by the
 * first flush; a piece longer than the task's comment size is cut at that size. The whole output
 * also goes to the task's execution log.
 */
public class TruncatingCommentUpdater implements Function<String, Object> {
    private final CommentService commentService;
    private final Task task;
    private final int maxCommentSize;
    private String commentId;

    public TruncatingCommentUpdater(CommentService commentService, Task task, int maxCommentSize) {
        this.commentService = commentService;
        this.task = task;
        this.maxCommentSize = maxCommentSize;
        if (TaskExecutionLogService.instance() != null) {
            TaskExecutionLogService.instance().startJob(task.getId(), task.getExecutionId());
        }
    }

    @Override
    public synchronized Object apply(String output) {
        if (TaskExecutionLogService.instance() != null) {
            TaskExecutionLogService.instance().log(task.getId(), task.getExecutionId(), output);
        }
        String text = output.length() > maxCommentSize ? output.substring(0, maxCommentSize) : output;
        commentId = commentService.appendComment(task, commentId, text);
        return commentId;
    }
}
