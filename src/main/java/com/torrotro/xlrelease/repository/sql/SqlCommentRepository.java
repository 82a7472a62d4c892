/*
 * Keeps comments only inside their tasks in the release documents, with no table of their own. A
 * comment id's parent id is its task id, and the release id is taken from it. Reads go through
 * readTask. Writes go through modify, which locks the release row, runs the change and stores the
 * whole document.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.repository.CommentRepository;
import com.torrotro.xlrelease.repository.Ids;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

import scala.collection.Seq;
import scala.jdk.javaapi.CollectionConverters;

@Repository
@IsTransactional
public class SqlCommentRepository implements CommentRepository {
    private final ReleaseDocuments documents;

    public SqlCommentRepository(ReleaseDocuments documents) {
        this.documents = documents;
    }

    @Override
    public Comment findById(String commentId) {
        // The parent of the comment id is the task id; readTask throws NotFoundException when the
        // task is missing.
        return commentIn(documents.readTask(Ids.getParentId(commentId)), commentId);
    }

    @Override
    public Seq<Comment> findByTask(String taskId) {
        // The list is copied first, so the returned Seq does not wrap the task's own list.
        return CollectionConverters.asScala(new ArrayList<>(documents.readTask(taskId).getComments())).toSeq();
    }

    @Override
    public void create(Comment comment) {
        documents.modify(Ids.releaseIdFrom(comment.getId()), release -> {
            List<Comment> comments = taskIn(release, Ids.getParentId(comment.getId())).getComments();
            // Removing before adding makes a comment equal to one already present replace it and
            // move to the end, rather than appear twice.
            comments.remove(comment);
            comments.add(comment);
            return comment;
        });
    }

    @Override
    public void update(String commentId, String text) {
        documents.modify(Ids.releaseIdFrom(commentId), release -> {
            Comment comment = commentIn(taskIn(release, Ids.getParentId(commentId)), commentId);
            comment.setText(text);
            // Editing the text also resets the date to the current time.
            comment.setDate(new Date());
            return comment;
        });
    }

    @Override
    public void delete(Comment comment) {
        // The boolean from remove is returned by modify but dropped, so deleting a comment that is
        // not there raises no error, and the document is still stored.
        documents.modify(Ids.releaseIdFrom(comment.getId()), release -> taskIn(release, Ids.getParentId(comment.getId())).getComments().remove(comment));
    }

    @Override
    public void decorate(Task task) {
        // Only the in-memory task is changed: its comments are replaced by the stored ones and
        // nothing is written.
        Task stored = documents.readTask(task.getId());
        task.getComments().clear();
        task.getComments().addAll(stored.getComments());
    }

    /**
     * A missing task throws inside modify before update runs, so nothing is stored.
     */
    private static Task taskIn(Release release, String taskId) {
        Task task = release.getTask(taskId);
        if (task == null) {
            throw ReleaseDocuments.notFound(taskId);
        }
        return task;
    }

    private static Comment commentIn(Task task, String commentId) {
        return task.getComments().stream()
                .filter(comment -> commentId.equals(comment.getId()))
                .findFirst()
                .orElseThrow(() -> ReleaseDocuments.notFound(commentId));
    }
}
