package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.config.XlrConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import scala.jdk.javaapi.CollectionConverters;
import scala.util.Failure;
import scala.util.Success;
import scala.util.Try;

/**
 * Checks an uploaded file before it is stored. The keys of {@code xl.server.upload.allowedFileTypes}
 * are the allowed file extensions (all are allowed when it is empty); with
 * {@code xl.server.upload.shouldAnalyzeContent} the content must not contradict the file's
 * extension (for example an HTML page or an executable named {@code .png}).
 */
@Component
public class FileContentValidator {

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
        XlrConfig.Upload upload = xlrConfig.server().upload();
        String extension = extensionOf(fileName);
        Collection<String> allowed = CollectionConverters.asJava(upload.allowedFileTypes().keySet());
        if (!allowed.isEmpty() && allowed.stream().noneMatch(type -> type.replaceFirst("^\\.", "").equalsIgnoreCase(extension))) {
            return new Failure<>(new IllegalArgumentException(String.format("File type of '%s' is not allowed. Allowed file types: %s", fileName, allowed)));
        }
        if (!upload.shouldAnalyzeContent()) {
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

    private static String extensionOf(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String majorType(String contentType) {
        int slash = contentType.indexOf('/');
        return slash < 0 ? contentType : contentType.substring(0, slash);
    }
}
