/*
 * Writes a template to a zip stream in three parts: the template JSON, each attachment's stored
 * bytes and then the logo, if there is one. The JSON comes from a converter that writes passwords
 * in encrypted form, so an import can read them back. The entry names and folder prefixes are the
 * same constants the importer looks up, so both sides must keep to them.
 */
package com.torrotro.xlrelease.export;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plumbing.serialization.MetadataIncludingCiConverter;
import com.torrotro.deployit.plumbing.xltype.serialization.json.MetadataIncludingCiJsonWriter;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.TemplateLogo;
import com.torrotro.xlrelease.repository.AttachmentRepository;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.TemplateMetadataRepository;
import com.torrotro.xltype.serialization.CiWriter;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Writes a template as a .xlr archive: a zip holding the template's JSON (as it is stored, passwords
 * encrypted, with its metadata), the bytes of its attachments by attachment name and its logo.
 */
@Component
public class TemplateExporter {
    private static final Logger logger = LoggerFactory.getLogger(TemplateExporter.class);

    /**
     * Entry and folder names shared with the importer, which finds the parts of an archive by
     * them; changing one breaks reading archives written before the change.
     */
    static final String TEMPLATE_ENTRY = "template.json";
    static final String ATTACHMENTS = "attachments/";
    static final String LOGO = "logo/";

    private final AttachmentRepository attachmentRepository;
    private final TemplateMetadataRepository templateMetadataRepository;
    private final ConfigurationRepository configurationRepository;

    public TemplateExporter(AttachmentRepository attachmentRepository, TemplateMetadataRepository templateMetadataRepository,
                            ConfigurationRepository configurationRepository) {
        this.attachmentRepository = attachmentRepository;
        this.templateMetadataRepository = templateMetadataRepository;
        this.configurationRepository = configurationRepository;
    }

    public void exportTemplate(Release template, OutputStream out) throws IOException {
        // The zip wraps the caller's stream and is only finished, never closed, so the caller
        // keeps the stream open and closes it.
        ZipOutputStream zip = new ZipOutputStream(out);
        StringWriter json = new StringWriter();
        // An anonymous converter, so the password rule applies only to this export.
        new MetadataIncludingCiConverter(configurationRepository) {
            /** Passwords are written encrypted, as they are stored, rather than masked, so that an import reads them back. */
            @Override
            protected void writeStringProperty(Object value, PropertyDescriptor property, CiWriter writer) {
                // Null passwords go through the normal path, so they come out the same as any null
                // text.
                if (property.isPassword() && value != null) {
                    writer.valueAsString(PasswordEncrypter.getInstance().ensureEncrypted(value.toString()));
                } else {
                    super.writeStringProperty(value, property, writer);
                }
            }
        }.writeCi(template, new MetadataIncludingCiJsonWriter(new JsonWriter(json)));
        // The JSON is built in full in memory, then written as the first entry in UTF-8.
        write(zip, TEMPLATE_ENTRY, new ByteArrayInputStream(json.toString().getBytes(StandardCharsets.UTF_8)));
        for (Attachment attachment : template.getAttachments()) {
            // try-with-resources closes each attachment's stream even if writing it fails. When
            // NotFoundException comes from the lookup, the attachment's bytes are left out, but it
            // stays in the JSON.
            try (InputStream content = attachmentRepository.findById(attachment.getId()).getFile().getInputStream()) {
                // The entry is named by Ids.getName of the attachment id, the same key the
                // importer uses to match content to attachments.
                write(zip, ATTACHMENTS + Ids.getName(attachment.getId()), content);
            } catch (NotFoundException e) {
                logger.warn("Attachment {} of template {} has no stored content and is exported without it", attachment.getId(), template.getId());
            }
        }
        // A template without a ciUid has no logo lookup at all.
        Optional<TemplateLogo> logo = template.getCiUid() == null ? Optional.empty() : templateMetadataRepository.findLogo(template.getCiUid());
        // A logo without an export file name is not written, since it would have no entry name.
        if (logo.isPresent() && logo.get().getExportFilename() != null) {
            write(zip, LOGO + logo.get().getExportFilename(), logo.get().getFile().getInputStream());
        }
        // finish writes the zip's central directory; without it the archive cannot be read.
        zip.finish();
    }

    /**
     * Adds one entry holding the whole stream; the caller opens and closes the content stream.
     */
    private static void write(ZipOutputStream zip, String name, InputStream content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        content.transferTo(zip);
        zip.closeEntry();
    }
}
