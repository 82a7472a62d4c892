/*
 * Tests SqlAttachmentRepository over a fresh ReleaseDatabase. Attachments are created on a stored
 * release, either on the release or on one of its tasks. Their content goes into a separate table,
 * and deletion is checked on both the attachment entries and the content rows. A last test expects
 * content over the size limit to be refused.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.repository.AttachmentSizeLimiter;
import com.torrotro.xlrelease.repository.sql.SqlAttachmentRepository;

import java.io.ByteArrayInputStream;
import java.io.UncheckedIOException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SqlAttachmentRepositoryTest {
    /**
     * The manual review task of the first phase, which receives the task attachment.
     */
    private static final String TASK = ReleaseFixture.ID + "/Phase1/Task1";

    /**
     * JUnit builds a new test instance per test method, so each test gets its own database.
     */
    private final ReleaseDatabase database = new ReleaseDatabase();
    private final SqlAttachmentRepository repository = new SqlAttachmentRepository(database.jdbcTemplate, database.documents);

    @Test
    void attachmentsBelongToTheReleaseAndTasksReferToThem() {
        Release release = database.storeFixture(ReleaseFixture.ID);
        Attachment onRelease = ReleaseFixture.create(Attachment.class, ReleaseFixture.ID + "/Attachment1");
        Attachment onTask = ReleaseFixture.create(Attachment.class, ReleaseFixture.ID + "/Attachment2");
        // One attachment is created on the release itself and one through the task id, so the task
        // refers to it.
        repository.create(release, onRelease);
        repository.create(release, TASK, onTask);
        // Content is stored against the release's uid and the task attachment's id; the two bytes
        // are read back raw from the content table.
        repository.insert(release.getCiUid(), onTask.getId(), "notes.txt", new AttachmentSizeLimiter(1, new ByteArrayInputStream(new byte[]{1, 2})));

        Release read = database.documents.read(ReleaseFixture.ID);
        assertEquals(onRelease.getId(), repository.findById(onRelease.getId()).getId());
        assertEquals(onTask.getId(), read.getTask(TASK).getAttachments().get(0).getId());
        assertArrayEquals(new byte[]{1, 2}, database.jdbcTemplate.queryForObject("SELECT CONTENT FROM XLR_ATTACHMENT_CONTENT", byte[].class));

        // Deleting the task's attachment also removes its content row, leaving the count at zero.
        repository.delete(read.getTask(TASK), read.getTask(TASK).getAttachments().get(0));
        assertThrows(NotFoundException.class, () -> repository.findById(onTask.getId()));
        assertEquals(0, database.jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_ATTACHMENT_CONTENT", Integer.class));

        // Deleting the release-level attachment leaves the stored release with no attachments, and
        // an id that was never stored is not found either.
        repository.delete(read, onRelease);
        assertTrue(database.documents.read(ReleaseFixture.ID).getAttachments().isEmpty());
        assertThrows(NotFoundException.class, () -> repository.findById("Applications/Release9/Attachment1"));
    }

    @Test
    void contentLargerThanTheLimitIsRefused() {
        // A stream one byte longer than 1024 * 1024 bytes; the insert is expected to fail with
        // UncheckedIOException, whichever release uid and id are given.
        AttachmentSizeLimiter tooLarge = new AttachmentSizeLimiter(1, new ByteArrayInputStream(new byte[1024 * 1024 + 1]));
        assertThrows(UncheckedIOException.class, () -> repository.insert(1, "Applications/Release1/Attachment1", "big.bin", tooLarge));
    }
}
