package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;

/**
 * The attachments: their metadata is part of the document of their release (tasks refer to the
 * attachments of their release), the bytes are stored apart.
 */
public interface AttachmentRepository {

    /**
     * The attachment, whose file reads its stored bytes.
     * @throws com.torrotro.deployit.exception.NotFoundException when no live release has the attachment
     */
    Attachment findById(String attachmentId);

    void create(Release release, Attachment attachment);

    /** The attachment on the release, referred to by the task. */
    void create(Release release, String taskId, Attachment attachment);

    /** Removes the attachment from the release and from its tasks, with its bytes. */
    void delete(Release release, Attachment attachment);

    /** Removes the attachment from the task; from the release too, with its bytes, when no other task refers to it. */
    void delete(Task task, Attachment attachment);

    /** Stores the bytes of an uploaded attachment of the release, read from its file. */
    void insertAttachment(String releaseId, Attachment attachment);

    /** Stores the bytes of an artifact of the release with the uid. */
    void insert(Integer releaseCiUid, String artifactId, String artifactName, AttachmentSizeLimiter content);
}
