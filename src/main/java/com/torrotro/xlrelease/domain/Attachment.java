package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * A file attached to a release; tasks refer to the attachments of their release. The release
 * document holds the attachment's metadata, the bytes are stored apart.
 */
@Metadata(description = "A file attached to a release or to one of its tasks.")
public class Attachment extends BaseConfigurationItem {
    @Property
    private String contentType;

    public String getContentType() {
        return contentType;
    }
}
