/*
 * Serves a template's logo as a file. The logo id is turned into its template id, that template's
 * uid is fetched from the release repository, and the stored file name and content are read for
 * that uid and the normalized logo id. The content is then written to a fresh temporary directory.
 * A malformed id, an unknown template and a missing row each give the same NotFoundException.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Template metadata kept beside the template document: its logo, stored by template uid.
 */
@Service
public class TemplateMetadataService {

    private final JdbcTemplate jdbcTemplate;

    private final ReleaseRepository releaseRepository;

    @Autowired
    public TemplateMetadataService(@Qualifier("xlrRepositoryJdbcTemplate") JdbcTemplate jdbcTemplate, ReleaseRepository releaseRepository) {
        this.jdbcTemplate = jdbcTemplate;
        this.releaseRepository = releaseRepository;
    }

    /**
     * The logo with the given id (the id of a logo inside its template) as a temporary file that keeps the stored
     * file name, so its content type can be told from it; the file is deleted when the JVM exits.
     */
    public File getLogo(String logoId) {
        String templateId;
        try {
            // An id that has no template part throws IllegalArgumentException, which is reported
            // as a missing logo rather than as a bad request.
            templateId = Ids.releaseIdFrom(logoId);
        } catch (IllegalArgumentException notInATemplate) {
            throw new NotFoundException("Template logo [%s] not found", logoId);
        }
        // getUid returns a Scala Option; an absent uid becomes null here.
        Integer templateUid = releaseRepository.getUid(templateId).getOrElse(() -> null);
        if (templateUid == null) {
            throw new NotFoundException("Template logo [%s] not found", logoId);
        }
        List<File> files = jdbcTemplate.query("SELECT FILENAME, CONTENT FROM XLR_TEMPLATE_LOGOS WHERE TEMPLATE_UID = ? AND LOGO_ID = ?",
                (rs, row) -> {
                    // The stream is closed per row. IOException is wrapped because the row mapper
                    // may only throw SQLException.
                    try (InputStream content = rs.getBinaryStream(2)) {
                        return toTemporaryFile(rs.getString(1), content);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }, templateUid, Ids.normalizeId(logoId));
        if (files.isEmpty()) {
            throw new NotFoundException("Template logo [%s] not found", logoId);
        }
        return files.get(0);
    }

    private static File toTemporaryFile(String fileName, InputStream content) throws IOException {
        // A new directory on every call lets the stored name be used unchanged without clashing
        // with another logo of the same name.
        Path directory = Files.createTempDirectory("template-logo");
        // Only the last path segment is kept, so a stored "a/b.png" gives "b.png"; a null or blank
        // name gives "logo".
        String name = fileName == null || fileName.isBlank() ? "logo" : Path.of(fileName).getFileName().toString();
        Path file = directory.resolve(name);
        // A NULL content column gives an empty file.
        if (content != null) {
            Files.copy(content, file, StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.createFile(file);
        }
        file.toFile().deleteOnExit();
        directory.toFile().deleteOnExit();
        return file.toFile();
    }
}
