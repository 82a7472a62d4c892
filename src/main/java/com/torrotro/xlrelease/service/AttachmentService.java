/*
 * Manages attachments of releases and tasks: lookups that fall back to the archive, creation with
 * a generated id and a size-limited upload stream, and deletion guarded by usage checks. The
 * repository-backed create and delete methods publish a matching created or deleted event after
 * the repository call. attachToRelease only builds the attachment and adds it to the release's
 * list in memory, with no repository call or event. The streams in attachToRelease and
 * insertArtifact are wrapped in an AttachmentSizeLimiter built from the configured server upload
 * maximum.
 */
package com.torrotro.xlrelease.service;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.io.StreamWrappingOverthereFile;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.AttachmentCreatedEvent;
import com.torrotro.xlrelease.domain.events.AttachmentDeletedEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.exception.LogFriendlyNotFoundException;
import com.torrotro.xlrelease.repository.AttachmentRepository;
import com.torrotro.xlrelease.repository.AttachmentSizeLimiter;
import com.torrotro.xlrelease.repository.ReleaseRepository;

import io.micrometer.core.annotation.Timed;

import java.io.InputStream;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AttachmentService {

    private static final Logger logger = LoggerFactory.getLogger(AttachmentService.class);

    private AttachmentRepository attachmentRepository;
    private ReleaseRepository releaseRepository;
    private ArchivingService archivingService;
    private CiIdService ciIdService;
    private XLReleaseEventBus eventBus;

    @Autowired
    public AttachmentService(AttachmentRepository attachmentRepository, ReleaseRepository releaseRepository,
                             ArchivingService archivingService, CiIdService ciIdService,
                             XLReleaseEventBus eventBus) {
        this.attachmentRepository = attachmentRepository;
        this.releaseRepository = releaseRepository;
        this.archivingService = archivingService;
        this.ciIdService = ciIdService;
        this.eventBus = eventBus;
    }

    @Timed
    public Attachment findById(String attachmentId) {
        return attachmentRepository.findById(attachmentId);
    }

    /**
     * Tries the live repository first, and only a NotFoundException leads to the archive; other
     * exceptions propagate unchanged. If the archive also lacks the id, the original exception is
     * kept as the cause of the new LogFriendlyNotFoundException.
     */
    @Timed
    public Attachment findByIdIncludingArchived(String attachmentId) {
        try {
            return findById(attachmentId);
        } catch (NotFoundException e) {
            if (this.archivingService.attachmentExists(attachmentId)) {
                return this.archivingService.getAttachment(attachmentId);
            } else {
                throw new LogFriendlyNotFoundException(String.format("Attachment [%s] does not exist in the repository or archive", attachmentId), e);
            }
        }
    }

    /**
     * The repository write comes before the event, so a failed create publishes nothing; the event
     * is keyed by the release id.
     */
    public void createAttachmentOnReleaseFromActor(Release release, Attachment attachment) {
        attachmentRepository.create(release, attachment);
        eventBus.publish(new AttachmentCreatedEvent(release.getId(), attachment));
    }

    /**
     * Same order as the release variant, but the event is keyed by the task id rather than the
     * release id.
     */
    public void createAttachmentOnTaskFromActor(Release release, String taskId, Attachment attachment) {
        attachmentRepository.create(release, taskId, attachment);
        eventBus.publish(new AttachmentCreatedEvent(taskId, attachment));
    }

    public Attachment attachToRelease(Release release, String filename, String contentType, InputStream bytes) {
        // The caller's stream is wrapped together with the configured upload maximum, and the
        // attachment reads its content only through that wrapper.
        AttachmentSizeLimiter limiter = new AttachmentSizeLimiter(XlrConfig.getInstance().server().upload().maxSize(), bytes);

        StreamWrappingOverthereFile file = new StreamWrappingOverthereFile(filename, limiter);

        Attachment attachment = new Attachment(file, contentType);

        // The id is generated with the release id as parent, so the attachment is identified under
        // its release.
        String attachmentId = ciIdService.getUniqueId(Type.valueOf(Attachment.class), release.getId());

        attachment.setId(attachmentId);
        // Both getters are called only for their effect on the attachment; the returned filenames
        // are discarded.
        attachment.getExportFilename();
        attachment.getPortableFilename();
        // The attachment is only added to the release object here; nothing in this method saves it
        // or publishes an event.
        release.getAttachments().add(attachment);

        return attachment;
    }

    @Timed
    public void deleteAttachment(String releaseId, String attachmentId) {

        Release release = findReleaseById(releaseId);

        Set<Task> tasksUsingAttachment = release.getTasksUsingAttachment(attachmentId);
        // A release attachment still referenced by any task cannot be removed; checkState throws
        // IllegalStateException naming those tasks, before anything is looked up or deleted.
        Preconditions.checkState(tasksUsingAttachment.isEmpty(), "Attachment '%s' is used by tasks : %s", attachmentId, tasksUsingAttachment);

        Attachment attachment = findById(attachmentId);

        attachmentRepository.delete(release, attachment);

        // The deleted event is keyed by the release id, matching the event created on the release.
        eventBus.publish(new AttachmentDeletedEvent(releaseId, attachment));
    }

    @Timed
    public void deleteAttachmentFromTask (String releaseId, String taskId, String attachmentId) {

        Release release = findReleaseById(releaseId);

        Task task = release.getTask(taskId);
        // Order of checks: lock rules first, then the running state, then that this task really
        // uses the attachment; nothing is deleted until all pass.
        LockedTaskOperationChecks.checkDeleteAttachment(task);

        // only allow deletion when task is not in progress
        Preconditions.checkState(!task.isInProgress(), "Can't delete an attachment from a running task.");

        // only allow deletion from a task if the attachment is used by that task
        Set<Task> tasksUsingAttachment = release.getTasksUsingAttachment(attachmentId);
        Preconditions.checkState(tasksUsingAttachment.contains(task), "Attachment '%s' found on release, but not found on task '%s'",
                attachmentId, taskId);

        // The attachment object comes from the task's own list rather than the repository; if the
        // release reports the task as a user but the list has no matching id,
        // LogFriendlyNotFoundException is thrown.
        Attachment attachment = task.getAttachments().stream()
            .filter(at -> attachmentId.equals(at.getId()))
            .findFirst()
            .orElseThrow(() -> new LogFriendlyNotFoundException("Attachment [%s] not found", attachmentId));

        attachmentRepository.delete(task, attachment);

        // Event is keyed by the task id, so listeners see it as a task-level removal.
        eventBus.publish(new AttachmentDeletedEvent(taskId, attachment));
    }

    private Release findReleaseById(String releaseId) {
        return releaseRepository.findById(releaseId);
    }

    /**
     * Generates the id before storing, saves the size-limited content keyed by the release's CI
     * uid rather than its id, and returns the new id. Unlike attachToRelease it adds nothing to
     * the release's attachment list and publishes no event.
     */
    public String insertArtifact(Release release, String artifactName, InputStream content) {
        String artifactId = ciIdService.getUniqueId(Type.valueOf(Attachment.class), release.getId());
        AttachmentSizeLimiter limitedContent = new AttachmentSizeLimiter(XlrConfig.getInstance().server().upload().maxSize(), content);
        attachmentRepository.insert(release.getCiUid(), artifactId, artifactName, limitedContent);
        return artifactId;
    }
}
