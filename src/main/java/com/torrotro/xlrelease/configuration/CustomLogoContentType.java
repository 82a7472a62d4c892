package com.torrotro.xlrelease.configuration;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The image types accepted as logos. Browsers send some of them under names other than the
 * standard ones; those are accepted but not offered.
 */
public enum CustomLogoContentType {
    PNG("image/png", true),
    JPEG("image/jpeg", true),
    GIF("image/gif", true),
    JPG("image/jpg", false),
    PJPEG("image/pjpeg", false),
    X_PNG("image/x-png", false);

    private final String contentType;
    private final boolean browserType;

    CustomLogoContentType(String contentType, boolean browserType) {
        this.contentType = contentType;
        this.browserType = browserType;
    }

    public static List<String> getBrowserTypes() {
        return Arrays.stream(values()).filter(type -> type.browserType).map(type -> type.contentType).toList();
    }

    public static Collection<String> getAllTypes() {
        return Arrays.stream(values()).map(type -> type.contentType).toList();
    }
}
