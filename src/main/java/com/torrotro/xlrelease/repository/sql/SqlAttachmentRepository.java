package com.torrotro.xlrelease.repository.sql;

import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.repository.AttachmentRepository;
import com.torrotro.xlrelease.repository.AttachmentSizeLimiter;

import java.io.IOException;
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
        return ReleaseDocuments.releaseIdOf(attachmentId).flatMap(documents::find).stream()
                .flatMap(release -> release.getAttachments().stream())
                .filter(attachment -> attachmentId.equals(attachment.getId()))
                .findFirst()
                .orElseThrow(() -> ReleaseDocuments.notFound(attachmentId));
    }

    @Override
    public void create(Release release, Attachment attachment) {
        addTo(release, attachment);
        documents.update(release);
    }

    @Override
    public void create(Release release, String taskId, Attachment attachment) {
        Task task = release.getTask(taskId);
        if (task == null) {
            throw ReleaseDocuments.notFound(taskId);
        }
        addTo(release, attachment);
        if (task.getAttachments().stream().noneMatch(existing -> Objects.equals(existing.getId(), attachment.getId()))) {
            task.getAttachments().add(attachment);
        }
        documents.update(release);
    }

    @Override
    public void delete(Release release, Attachment attachment) {
        release.getAttachments().removeIf(existing -> Objects.equals(existing.getId(), attachment.getId()));
        release.getAllTasks().forEach(task -> task.getAttachments().removeIf(existing -> Objects.equals(existing.getId(), attachment.getId())));
        documents.update(release);
        deleteContent(attachment);
    }

    @Override
    public void delete(Task task, Attachment attachment) {
        task.getAttachments().removeIf(existing -> Objects.equals(existing.getId(), attachment.getId()));
        Release release = task.getRelease();
        if (release.getTasksUsingAttachment(attachment.getId()).isEmpty()) {
            release.getAttachments().removeIf(existing -> Objects.equals(existing.getId(), attachment.getId()));
            deleteContent(attachment);
        }
        documents.update(release);
    }

    @Override
    public void insert(Integer releaseCiUid, String artifactId, String artifactName, AttachmentSizeLimiter content) {
        byte[] bytes;
        try (content) {
            bytes = content.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Could not store artifact '%s': %s", artifactName, e.getMessage()), e);
        }
        jdbcTemplate.update("INSERT INTO XLR_ATTACHMENT_CONTENT (ATTACHMENT_ID, RELEASE_UID, NAME, CONTENT) VALUES (?, ?, ?, ?)",
                artifactId, releaseCiUid, artifactName, bytes);
    }

    private static void addTo(Release release, Attachment attachment) {
        if (release.getAttachments().stream().noneMatch(existing -> Objects.equals(existing.getId(), attachment.getId()))) {
            release.getAttachments().add(attachment);
        }
    }

    private void deleteContent(Attachment attachment) {
        jdbcTemplate.update("DELETE FROM XLR_ATTACHMENT_CONTENT WHERE ATTACHMENT_ID = ?", attachment.getId());
    }
}
