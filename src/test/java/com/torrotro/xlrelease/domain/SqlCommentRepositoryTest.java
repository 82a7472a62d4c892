/*
 * Tests SqlCommentRepository against comments kept inside the tasks of a stored fixture release.
 * Comments are created, updated, read, deleted and attached to a task object through the
 * repository, and each step is checked by reading the task's comment texts back from storage.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.repository.sql.SqlCommentRepository;

import java.util.List;

import org.junit.jupiter.api.Test;

import scala.jdk.javaapi.CollectionConverters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SqlCommentRepositoryTest {
    private static final String TASK = ReleaseFixture.ID + "/Phase1/Task1";

    private final ReleaseDatabase database = new ReleaseDatabase();
    private final SqlCommentRepository repository = new SqlCommentRepository(database.documents);

    @Test
    void commentsAreStoredInTheTasksOfTheirRelease() {
        // The fixture already gives this task Comment1, "Looks good", so the new comment is
        // expected after it.
        database.storeFixture(ReleaseFixture.ID);
        Comment comment = ReleaseFixture.create(Comment.class, TASK + "/Comment2");
        comment.setText("Second");
        repository.create(comment);
        assertEquals(List.of("Looks good", "Second"), texts());

        repository.update(TASK + "/Comment2", "Changed");
        Comment read = repository.findById(TASK + "/Comment2");
        assertEquals("Changed", read.getText());
        // The test never sets a date, yet the stored comment has one after the update.
        assertNotNull(read.getDate());

        repository.delete(repository.findById(TASK + "/Comment1"));
        assertEquals(List.of("Changed"), texts());
        assertThrows(NotFoundException.class, () -> repository.findById(TASK + "/Comment1"));
        // Updating a deleted comment fails the same way as reading it.
        assertThrows(NotFoundException.class, () -> repository.update(TASK + "/Comment1", "Gone"));

        // A fresh task object with the same id gets the stored comments attached by decorate,
        // leaving only the changed comment.
        Task task = ReleaseFixture.create(Task.class, TASK);
        repository.decorate(task);
        assertEquals(List.of(read), task.getComments());
    }

    private List<String> texts() {
        // findByTask returns a Scala collection, which is converted to a Java list before its
        // texts are mapped.
        return CollectionConverters.asJava(repository.findByTask(TASK)).stream().map(Comment::getText).toList();
    }
}
