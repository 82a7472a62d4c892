/*
 * Stores one logo per template uid in XLR_TEMPLATE_LOGOS as a row of id, content type, file name
 * and bytes. Storing reads the whole upload into memory and replaces the template's row, and
 * reading turns the first row back into a TemplateLogo over an in-memory stream.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.io.StreamWrappingOverthereFile;
import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.TemplateLogo;
import com.torrotro.xlrelease.repository.TemplateMetadataRepository;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@IsTransactional
public class SqlTemplateMetadataRepository implements TemplateMetadataRepository {
    private final JdbcTemplate jdbcTemplate;

    public SqlTemplateMetadataRepository(JdbcTemplate xlrRepositoryJdbcTemplate) {
        this.jdbcTemplate = xlrRepositoryJdbcTemplate;
    }

    @Override
    public TemplateLogo createOrUpdateLogo(Integer templateCiUid, TemplateLogo logo) {
        byte[] bytes;
        // The stream is closed by try-with-resources, and any read failure becomes an
        // IllegalArgumentException naming the file.
        try (InputStream content = logo.getFile().getInputStream()) {
            bytes = content.readAllBytes();
        } catch (IOException e) {
            // the size limiter of the upload fails the read of a file that is too large
            throw new IllegalArgumentException(String.format("Could not store logo '%s': %s", logo.getExportFilename(), e.getMessage()), e);
        }
        // The delete runs before the insert, so a template keeps only the logo written last.
        jdbcTemplate.update("DELETE FROM XLR_TEMPLATE_LOGOS WHERE TEMPLATE_UID = ?", templateCiUid);
        jdbcTemplate.update("INSERT INTO XLR_TEMPLATE_LOGOS (TEMPLATE_UID, LOGO_ID, CONTENT_TYPE, FILENAME, CONTENT) VALUES (?, ?, ?, ?, ?)",
                templateCiUid, logo.getId(), logo.getContentType(), logo.getExportFilename(), bytes);
        // A new logo is returned over the read bytes, since the upload's stream has been read to
        // its end.
        return logo(logo.getId(), logo.getExportFilename(), logo.getContentType(), bytes);
    }

    @Override
    public Optional<TemplateLogo> findLogo(Integer templateCiUid) {
        return jdbcTemplate.query("SELECT LOGO_ID, FILENAME, CONTENT_TYPE, CONTENT FROM XLR_TEMPLATE_LOGOS WHERE TEMPLATE_UID = ?",
                (rs, row) -> logo(rs.getString(1), rs.getString(2), rs.getString(3), rs.getBytes(4)), templateCiUid).stream().findFirst();
    }

    private static TemplateLogo logo(String id, String filename, String contentType, byte[] bytes) {
        // A null CONTENT column becomes an empty stream, so the file always has something to read.
        TemplateLogo logo = new TemplateLogo(new StreamWrappingOverthereFile(filename, new ByteArrayInputStream(bytes == null ? new byte[0] : bytes)), contentType);
        logo.setId(id);
        return logo;
    }
}
