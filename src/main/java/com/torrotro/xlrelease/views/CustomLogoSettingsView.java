package com.torrotro.xlrelease.views;

/**
 * A stored custom logo for download: its bytes, content type and file name.
 */
public class CustomLogoSettingsView {
    private final byte[] content;
    private final String contentType;
    private final String filename;

    public CustomLogoSettingsView(byte[] content, String contentType, String filename) {
        this.content = content;
        this.contentType = contentType;
        this.filename = filename;
    }

    public byte[] getContent() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFilename() {
        return filename;
    }
}
