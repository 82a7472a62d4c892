package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.overthere.OverthereFile;

/**
 * The logo image of a template. The bytes are stored apart, by template uid.
 */
@Metadata(description = "The logo image of a template.")
public class TemplateLogo extends BaseConfigurationItem {
    /** The largest logo accepted, in megabytes. */
    private static final int DEFAULT_MAX_LOGO_SIZE = 2;

    @Property
    private String contentType;
    /** The title of the template the logo belongs to. */
    @Property
    private String parentTitle;
    @Property
    private String exportFilename;
    @Property(hidden = true)
    private String portableFilename;
    private OverthereFile file;

    public TemplateLogo() {
    }

    public TemplateLogo(OverthereFile file, String contentType) {
        this.file = file;
        this.contentType = contentType;
    }

    public static int getDefaultMaxLogoSize() {
        return DEFAULT_MAX_LOGO_SIZE;
    }

    public String getContentType() {
        return contentType;
    }

    public OverthereFile getFile() {
        return file;
    }

    /** The file name the logo is downloaded under, taken from the file. */
    public String getExportFilename() {
        if (exportFilename == null && file != null) {
            exportFilename = file.getName();
        }
        return exportFilename;
    }

    /** The file name prefixed with the template title, with only characters that are safe on every file system. */
    public String getPortableFilename() {
        if (portableFilename == null && getExportFilename() != null) {
            String name = parentTitle == null ? getExportFilename() : parentTitle + "-" + getExportFilename();
            portableFilename = name.replaceAll("[^A-Za-z0-9._-]", "_");
        }
        return portableFilename;
    }
}
