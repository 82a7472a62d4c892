package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.config.XlrConfig;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigValueType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import scala.util.Failure;
import scala.util.Success;
import scala.util.Try;

/**
 * Checks an uploaded file before it is stored. {@code xl.server.upload.allowedFileTypes} gives the
 * allowed file extensions, as a list or as the keys of an object (all are allowed when it is
 * missing or empty); with
 * {@code xl.server.upload.shouldAnalyzeContent} the content must not contradict the file's
 * extension (for example an HTML page or an executable named {@code .png}).
 */
@Component
public class FileContentValidator {
    private static final String ALLOWED_FILE_TYPES = "xl.server.upload.allowedFileTypes";
    private static final String SHOULD_ANALYZE_CONTENT = "xl.server.upload.shouldAnalyzeContent";

    private final XlrConfig xlrConfig;

    @Autowired
    public FileContentValidator(XlrConfig xlrConfig) {
        this.xlrConfig = xlrConfig;
    }

    /**
     * The stream to read the upload from, which replaces the given one (it may have been read), or
     * the reason the upload is refused.
     */
    public Try<InputStream> validate(String fileName, InputStream content) {
        Config config = xlrConfig.rootConfig();
        String extension = extensionOf(fileName);
        Collection<String> allowed = allowedFileTypes(config);
        if (!allowed.isEmpty() && allowed.stream().noneMatch(type -> type.replaceFirst("^\\.", "").equalsIgnoreCase(extension))) {
            return new Failure<>(new IllegalArgumentException(String.format("File type of '%s' is not allowed. Allowed file types: %s", fileName, allowed)));
        }
        if (!(config.hasPath(SHOULD_ANALYZE_CONTENT) && config.getBoolean(SHOULD_ANALYZE_CONTENT))) {
            return new Success<>(content);
        }
        try {
            byte[] bytes = content.readAllBytes();
            String detected = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
            String declared = URLConnection.guessContentTypeFromName(fileName);
            if (detected != null && !detected.equals(declared) && (declared == null || !majorType(detected).equals(majorType(declared)) || detected.contains("html"))) {
                return new Failure<>(new IllegalArgumentException(String.format("The content of '%s' (%s) does not match its file type", fileName, detected)));
            }
            return new Success<>(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            return new Failure<>(e);
        }
    }

    /** The allowed extensions: a list, or the keys of an object (extension to content types). */
    private static Collection<String> allowedFileTypes(Config config) {
        if (!config.hasPath(ALLOWED_FILE_TYPES)) {
            return List.of();
        }
        if (config.getValue(ALLOWED_FILE_TYPES).valueType() == ConfigValueType.OBJECT) {
            return config.getObject(ALLOWED_FILE_TYPES).keySet();
        }
        return config.getStringList(ALLOWED_FILE_TYPES);
    }

    private static String extensionOf(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String majorType(String contentType) {
        int slash = contentType.indexOf('/');
        return slash < 0 ? contentType : contentType.substring(0, slash);
    }
}
