package com.torrotro.xlrelease.export;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.TemplateLogo;
import com.torrotro.xlrelease.repository.AttachmentRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.TemplateMetadataRepository;
import com.torrotro.xlrelease.repository.sql.CiJsonStorage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Writes a template as a .xlr archive: a zip holding the template's JSON (as it is stored, passwords
 * encrypted), the bytes of its attachments by attachment name and its logo.
 */
@Component
public class TemplateExporter {
    private static final Logger logger = LoggerFactory.getLogger(TemplateExporter.class);

    static final String TEMPLATE_ENTRY = "template.json";
    static final String ATTACHMENTS = "attachments/";
    static final String LOGO = "logo/";

    private final AttachmentRepository attachmentRepository;
    private final TemplateMetadataRepository templateMetadataRepository;

    public TemplateExporter(AttachmentRepository attachmentRepository, TemplateMetadataRepository templateMetadataRepository) {
        this.attachmentRepository = attachmentRepository;
        this.templateMetadataRepository = templateMetadataRepository;
    }

    public void exportTemplate(Release template, OutputStream out) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        write(zip, TEMPLATE_ENTRY, new ByteArrayInputStream(CiJsonStorage.toJson(template).getBytes(StandardCharsets.UTF_8)));
        for (Attachment attachment : template.getAttachments()) {
            try (InputStream content = attachmentRepository.findById(attachment.getId()).getFile().getInputStream()) {
                write(zip, ATTACHMENTS + Ids.getName(attachment.getId()), content);
            } catch (NotFoundException e) {
                logger.warn("Attachment {} of template {} has no stored content and is exported without it", attachment.getId(), template.getId());
            }
        }
        Optional<TemplateLogo> logo = template.getCiUid() == null ? Optional.empty() : templateMetadataRepository.findLogo(template.getCiUid());
        if (logo.isPresent() && logo.get().getExportFilename() != null) {
            write(zip, LOGO + logo.get().getExportFilename(), logo.get().getFile().getInputStream());
        }
        zip.finish();
    }

    private static void write(ZipOutputStream zip, String name, InputStream content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        content.transferTo(zip);
        zip.closeEntry();
    }
}
