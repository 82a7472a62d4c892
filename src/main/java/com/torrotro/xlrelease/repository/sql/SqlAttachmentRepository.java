/*
 * Keeps attachment metadata inside the release document, in the release's attachment list and in
 * each task's list, while the bytes sit in XLR_ATTACHMENT_CONTENT under the attachment id and the
 * release uid. The create and delete methods change the in-memory Release and store the whole
 * document through ReleaseDocuments.update. The bytes are written separately by insertAttachment
 * or insert. findById gives back an Attachment whose file reads the bytes from the table only when
 * its stream is opened.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.overthere.OverthereFile;
import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.repository.AttachmentRepository;
import com.torrotro.xlrelease.repository.AttachmentSizeLimiter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@IsTransactional
public class SqlAttachmentRepository implements AttachmentRepository {
    private final JdbcTemplate jdbcTemplate;
    private final ReleaseDocuments documents;

    public SqlAttachmentRepository(JdbcTemplate xlrRepositoryJdbcTemplate, ReleaseDocuments documents) {
        this.jdbcTemplate = xlrRepositoryJdbcTemplate;
        this.documents = documents;
    }

    @Override
    public Attachment findById(String attachmentId) {
        // The release id is derived from the attachment id, and the whole release is read. An id
        // outside any release, a missing release or a missing attachment all end in
        // NotFoundException.
        return ReleaseDocuments.releaseIdOf(attachmentId).flatMap(documents::find).stream()
                .flatMap(release -> release.getAttachments().stream())
                .filter(attachment -> attachmentId.equals(attachment.getId()))
                .findFirst()
                .map(this::withStoredContent)
                .orElseThrow(() -> ReleaseDocuments.notFound(attachmentId));
    }

    @Override
    public void create(Release release, Attachment attachment) {
        // Adding is skipped when an attachment with the same id is already listed, so a repeated
        // create does not duplicate it; the release must already be stored, or update throws
        // NotFoundException.
        addTo(release, attachment);
        documents.update(release);
    }

    @Override
    public void create(Release release, String taskId, Attachment attachment) {
        // The task is looked up before anything changes, so an unknown task leaves the release as
        // it was.
        Task task = release.getTask(taskId);
        if (task == null) {
            throw ReleaseDocuments.notFound(taskId);
        }
        addTo(release, attachment);
        // The attachment goes to both the release list and the task list, and each list is checked
        // by id to avoid duplicates.
        if (task.getAttachments().stream().noneMatch(existing -> Objects.equals(existing.getId(), attachment.getId()))) {
            task.getAttachments().add(attachment);
        }
        documents.update(release);
    }

    @Override
    public void delete(Release release, Attachment attachment) {
        // The attachment is removed from the release and from every task before the document is
        // stored; the bytes are deleted only after the document has been stored.
        release.getAttachments().removeIf(existing -> Objects.equals(existing.getId(), attachment.getId()));
        release.getAllTasks().forEach(task -> task.getAttachments().removeIf(existing -> Objects.equals(existing.getId(), attachment.getId())));
        documents.update(release);
        deleteContent(attachment);
    }

    @Override
    public void delete(Task task, Attachment attachment) {
        task.getAttachments().removeIf(existing -> Objects.equals(existing.getId(), attachment.getId()));
        // Relies on the task being linked to its release, which reading through ReleaseDocuments
        // does.
        Release release = task.getRelease();
        // After this task lets go, the attachment and its bytes are removed only when
        // getTasksUsingAttachment finds no other task; otherwise the bytes stay for the tasks
        // still listing it.
        if (release.getTasksUsingAttachment(attachment.getId()).isEmpty()) {
            release.getAttachments().removeIf(existing -> Objects.equals(existing.getId(), attachment.getId()));
            deleteContent(attachment);
        }
        documents.update(release);
    }

    @Override
    public void insertAttachment(String releaseId, Attachment attachment) {
        // The release must be stored first; its uid ties the content row to it, so deleting the
        // release also removes these bytes.
        Integer uid = documents.uid(releaseId).orElseThrow(() -> ReleaseDocuments.notFound(releaseId));
        byte[] bytes;
        // The whole file is read into memory before the insert.
        try (InputStream content = attachment.getFile().getInputStream()) {
            bytes = content.readAllBytes();
        } catch (IOException e) {
            // the size limiter of the upload fails the read of a file that is too large
            throw new IllegalArgumentException(String.format("Could not store attachment '%s': %s", attachment.getExportFilename(), e.getMessage()), e);
        }
        jdbcTemplate.update("INSERT INTO XLR_ATTACHMENT_CONTENT (ATTACHMENT_ID, RELEASE_UID, NAME, CONTENT) VALUES (?, ?, ?, ?)",
                attachment.getId(), uid, attachment.getExportFilename(), bytes);
    }

    @Override
    public void insert(Integer releaseCiUid, String artifactId, String artifactName, AttachmentSizeLimiter content) {
        byte[] bytes;
        // The try-with-resources on the parameter closes the given stream whether or not the read
        // fails.
        try (content) {
            bytes = content.readAllBytes();
        } catch (IOException e) {
            // A read failure here surfaces as UncheckedIOException, not as the
            // IllegalArgumentException used for uploaded attachments.
            throw new UncheckedIOException(String.format("Could not store artifact '%s': %s", artifactName, e.getMessage()), e);
        }
        jdbcTemplate.update("INSERT INTO XLR_ATTACHMENT_CONTENT (ATTACHMENT_ID, RELEASE_UID, NAME, CONTENT) VALUES (?, ?, ?, ?)",
                artifactId, releaseCiUid, artifactName, bytes);
    }

    private Attachment withStoredContent(Attachment attachment) {
        // Only the id, the export file name and the content type carry over into the returned
        // attachment, and its file is the lazy StoredContent.
        Attachment stored = new Attachment(new StoredContent(attachment.getId(), attachment.getExportFilename()), attachment.getContentType());
        stored.setId(attachment.getId());
        return stored;
    }

    private static void addTo(Release release, Attachment attachment) {
        if (release.getAttachments().stream().noneMatch(existing -> Objects.equals(existing.getId(), attachment.getId()))) {
            release.getAttachments().add(attachment);
        }
    }

    private void deleteContent(Attachment attachment) {
        // Deletes by attachment id alone, whatever release uid the row has.
        jdbcTemplate.update("DELETE FROM XLR_ATTACHMENT_CONTENT WHERE ATTACHMENT_ID = ?", attachment.getId());
    }

    /** The stored bytes of an attachment, read when its stream is asked for. */
    private class StoredContent implements OverthereFile {
        private final String attachmentId;
        private final String name;

        StoredContent(String attachmentId, String name) {
            this.attachmentId = attachmentId;
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getPath() {
            // The attachment id serves as the path.
            return attachmentId;
        }

        @Override
        public InputStream getInputStream() {
            // Each call runs the query again; a missing row throws NotFoundException, and a null
            // CONTENT column gives an empty stream.
            return jdbcTemplate.query("SELECT CONTENT FROM XLR_ATTACHMENT_CONTENT WHERE ATTACHMENT_ID = ?", (rs, row) -> rs.getBytes(1), attachmentId)
                    .stream().findFirst().map(bytes -> new ByteArrayInputStream(bytes == null ? new byte[0] : bytes))
                    .orElseThrow(() -> ReleaseDocuments.notFound(attachmentId));
        }
    }
}
