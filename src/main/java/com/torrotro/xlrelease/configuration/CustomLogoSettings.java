package com.torrotro.xlrelease.configuration;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.BaseSettings;

import java.util.Base64;

/**
 * The logo uploaded to replace the product's own: its bytes (kept as Base64 text), content type
 * and file name; all three empty when there is none. Stored as
 * {@code Configuration/settings/CustomLogoSettings}.
 */
@Metadata(description = "Custom logo.")
public class CustomLogoSettings extends BaseSettings {

    @Property(hidden = true, description = "The logo, Base64 encoded.")
    private String content;

    @Property(description = "Content type of the logo.")
    private String contentType;

    @Property(description = "File name of the logo.")
    private String filename;

    public CustomLogoSettings() {
    }

    public byte[] getContent() {
        return content == null || content.isEmpty() ? null : Base64.getDecoder().decode(content);
    }

    public void setContent(byte[] content) {
        this.content = content == null ? null : Base64.getEncoder().encodeToString(content);
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
