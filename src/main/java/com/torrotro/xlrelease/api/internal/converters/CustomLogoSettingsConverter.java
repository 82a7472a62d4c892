/*
 * Builds a new CustomLogoSettings item from an upload, always under the fixed ID, and turns a
 * stored item into its view. from checks the content type against the accepted types, ignoring
 * case, and reads the stream up to one byte past the size limit. It rejects empty or oversized
 * content, then fills the item with the bytes, the lowercased type and the file name.
 */
package com.torrotro.xlrelease.api.internal.converters;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.configuration.CustomLogoContentType;
import com.torrotro.xlrelease.configuration.CustomLogoSettings;
import com.torrotro.xlrelease.domain.TemplateLogo;
import com.torrotro.xlrelease.views.CustomLogoSettingsView;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.stereotype.Component;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * Builds the custom logo settings from an uploaded image (an accepted image type, at most the
 * template logo size) and the view of a stored logo.
 */
@Component
public class CustomLogoSettingsConverter {
    static final String ID = "Configuration/settings/CustomLogoSettings";

    public CustomLogoSettings from(String fileName, String contentType, InputStream content) throws IOException {
        checkArgument(contentType != null && CustomLogoContentType.getAllTypes().contains(contentType.toLowerCase()),
                "The logo must be one of %s", CustomLogoContentType.getBrowserTypes());
        // Converts megabytes to bytes: a limit of 2 gives 2,097,152. If the extra byte is read
        // (2,097,153 bytes), the upload is too big, and the rest of the stream is never read.
        long maxBytes = TemplateLogo.getDefaultMaxLogoSize() * 1024L * 1024L;
        byte[] bytes = content.readNBytes((int) maxBytes + 1);
        checkArgument(bytes.length > 0, "The logo file is empty");
        checkArgument(bytes.length <= maxBytes, "The logo may be at most %s MB", TemplateLogo.getDefaultMaxLogoSize());
        CustomLogoSettings settings = Type.valueOf(CustomLogoSettings.class).getDescriptor().newInstance(ID);
        settings.setContent(bytes);
        settings.setContentType(contentType.toLowerCase());
        settings.setFilename(fileName);
        return settings;
    }

    public CustomLogoSettingsView toView(CustomLogoSettings settings) {
        return new CustomLogoSettingsView(settings.getContent(), settings.getContentType(), settings.getFilename());
    }
}
