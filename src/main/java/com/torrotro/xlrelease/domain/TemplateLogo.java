package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * The logo image of a template.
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

    public static int getDefaultMaxLogoSize() {
        return DEFAULT_MAX_LOGO_SIZE;
    }

    public String getContentType() {
        return contentType;
    }
}
