package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.overthere.OverthereFile;

/**
 * A file attached to a release; tasks refer to the attachments of their release. The release
 * document holds the attachment's metadata, the bytes are stored apart.
 */
@Metadata(description = "A file attached to a release or to one of its tasks.")
public class Attachment extends BaseConfigurationItem {
    @Property
    private String contentType;
    @Property
    private String exportFilename;
    @Property(hidden = true)
    private String portableFilename;
    /** The content, when it has been read or uploaded; the stored bytes are kept apart. */
    private OverthereFile file;

    protected Attachment() {
    }

    public Attachment(OverthereFile file, String contentType) {
        this.file = file;
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    public OverthereFile getFile() {
        return file;
    }

    /** The file name the attachment is downloaded under, taken from the file. */
    public String getExportFilename() {
        if (exportFilename == null && file != null) {
            exportFilename = file.getName();
        }
        return exportFilename;
    }

    /** The file name with only characters that are safe on every file system. */
    public String getPortableFilename() {
        if (portableFilename == null && getExportFilename() != null) {
            portableFilename = getExportFilename().replaceAll("[^A-Za-z0-9._-]", "_");
        }
        return portableFilename;
    }
}
