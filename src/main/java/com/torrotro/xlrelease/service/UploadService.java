/*
 * Attaches uploaded files to a release or to one of its tasks, and stores a custom logo for a
 * template. Both paths pass the content through FileContentValidator and throw DeployitException
 * if it fails, then read only the validated stream, which try-with-resources closes. Attachments
 * are built by AttachmentService, inserted through AttachmentRepository and then handed to
 * ReleaseActorService. Logos are size-limited, saved through TemplateMetadataRepository against
 * the release's numeric uid, and announced on the EventBus.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.io.StreamWrappingOverthereFile;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.configuration.CustomLogoContentType;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TemplateLogo;
import com.torrotro.xlrelease.domain.events.TemplateLogoUpdatedEvent;
import com.torrotro.xlrelease.domain.utils.IdUtils;
import com.torrotro.xlrelease.events.EventBus;
import com.torrotro.xlrelease.repository.AttachmentRepository;
import com.torrotro.xlrelease.repository.AttachmentSizeLimiter;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.TemplateMetadataRepository;

import io.micrometer.core.annotation.Timed;

import jakarta.activation.FileTypeMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import scala.jdk.javaapi.OptionConverters;
import scala.util.Try;

@Service
public class UploadService {
    private static final Logger logger = LoggerFactory.getLogger(UploadService.class);
    /**
     * Regex matching a carriage return or line feed; file names and ids are run through it before
     * logging so each log entry stays on one line.
     */
    public static final String NEWLINES = "[\n\r]";


    private final AttachmentService attachmentService;
    private final ReleaseRepository releaseRepository;
    private final AttachmentRepository attachmentRepository;
    private final ReleaseActorService releaseActorService;
    private final TemplateMetadataRepository templateMetadataRepository;
    private final EventBus eventBus;
    private final FileContentValidator fileContentValidator;

    @Autowired
    public UploadService(AttachmentService attachmentService, ReleaseRepository releaseRepository, AttachmentRepository attachmentRepository, ReleaseActorService releaseActorService, TemplateMetadataRepository templateMetadataRepository, EventBus eventBus, FileContentValidator fileContentValidator) {
        this.attachmentService = attachmentService;
        this.releaseRepository = releaseRepository;
        this.attachmentRepository = attachmentRepository;
        this.releaseActorService = releaseActorService;
        this.templateMetadataRepository = templateMetadataRepository;
        this.eventBus = eventBus;
        this.fileContentValidator = fileContentValidator;
    }

    @Timed
    public Attachment addAttachment(String ciId, String fileName, byte[] fileByteArray) {
        // The content type is guessed from the file name alone, using the default activation
        // FileTypeMap, and the byte array is wrapped in a stream for the four-argument overload.
        return addAttachment(ciId, fileName, FileTypeMap.getDefaultFileTypeMap().getContentType(fileName), new ByteArrayInputStream(fileByteArray));
    }

    @Timed
    public Attachment addAttachment(String ciId, String fileName, String contentType, InputStream inputStream) {
        logger.debug("Attaching {} to {}", fileName.replaceAll(NEWLINES, "_"), ciId.replaceAll(NEWLINES, "_"));
        // The release is always loaded, whether ciId names the release itself or a task inside it,
        // because the attachment is inserted under the release id.
        Release release = releaseRepository.findById(Ids.releaseIdFrom(ciId));
        Task task = null;
        // Only a non-release id is looked up as a task within the loaded release; otherwise task
        // stays null and the attachment belongs to the release.
        if (!Ids.isReleaseId(ciId)) {
            task = release.getTask(ciId);
        }
        Try<InputStream> validatedInputStreamTry = fileContentValidator.validate(fileName, inputStream);
        // The failure is reported with the file name only, not with the validator's cause.
        if (validatedInputStreamTry.isFailure()) {
            throw new DeployitException("Validation failed for file '%s'", fileName);
        }
        try (InputStream validatedInputStream = validatedInputStreamTry.get()) {
            Attachment attachment = attachmentService.attachToRelease(release, fileName, contentType, validatedInputStream);
            if (task != null) {
                // The task's attachment list is extended before the repository insert and the
                // actor call.
                task.getAttachments().add(attachment);
            }

            attachmentRepository.insertAttachment(release.getId(), attachment);
            // Callers receive whatever the actor service returns, not the local attachment object.
            if (null != task) {
                return releaseActorService.createAttachmentOnTask(task.getId(), attachment);
            } else {
                return releaseActorService.createAttachmentOnRelease(release.getId(), attachment);
            }
        } catch (IOException e) {
            // Read and close errors on the validated stream are wrapped together with the file
            // name.
            throw new DeployitException(e, "Unable to attach '%s'", fileName);
        }
    }


    @Timed
    public TemplateLogo addLogo(String ciId, String filename, String contentType, InputStream content) throws IOException {
        // Checked before the stream is read at all; the error message lists getBrowserTypes, which
        // comes from CustomLogoContentType separately from the accepted set.
        if (!CustomLogoContentType.getAllTypes().contains(contentType)) {
            throw new IllegalArgumentException(String.format("Content type %s not allowed. Allowed content types are: %s", contentType, CustomLogoContentType.getBrowserTypes().toString()));
        }

        Try<InputStream> validatedInputStreamTry = fileContentValidator.validate(filename, content);
        if (validatedInputStreamTry.isFailure()) {
            throw new DeployitException("Validation failed for file '%s'", filename);
        }
        try (InputStream validatedInputStream = validatedInputStreamTry.get()) {
            logger.debug("Attaching logo to {}", ciId);
            // The logo is stored under the release's numeric uid. A missing uid raises
            // NotFoundException, which happens only after validation has consumed the content.
            Optional<Integer> releaseUid = OptionConverters.toJava(releaseRepository.getUid(ciId));
            if (!releaseUid.isPresent()) {
                throw new NotFoundException("Repository entity [%s] not found", ciId);
            }
            TemplateLogo logo = createLogo(ciId, filename, contentType, validatedInputStream);

            TemplateLogo createdLogo = templateMetadataRepository.createOrUpdateLogo(releaseUid.get(), logo);
            // The event carries the logo returned by the repository, not the one built locally.
            eventBus.publish(new TemplateLogoUpdatedEvent(ciId, createdLogo));

            return createdLogo;
        }
    }

    private TemplateLogo createLogo(String releaseId, String filename, String contentType, InputStream bytes) {
        // The content is wrapped in an AttachmentSizeLimiter bounded by TemplateLogo's default
        // maximum logo size, then exposed as a file under the given name.
        AttachmentSizeLimiter limiter = new AttachmentSizeLimiter(TemplateLogo.getDefaultMaxLogoSize(), bytes);
        StreamWrappingOverthereFile file = new StreamWrappingOverthereFile(filename, limiter);
        // The logo id is derived from the TemplateLogo type and the release id.
        String logoId = IdUtils.getUniqueId(Type.valueOf(TemplateLogo.class), releaseId);
        TemplateLogo templateLogo = new TemplateLogo(file, contentType);
        templateLogo.setId(logoId);
        templateLogo.getExportFilename();
        String releaseTitle = releaseRepository.getTitle(releaseId);
        // parentTitle holds the release title as looked up at the time the logo is created.
        templateLogo.setProperty("parentTitle", releaseTitle);
        templateLogo.getPortableFilename();
        return templateLogo;
    }
}
