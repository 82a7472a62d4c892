/*
 * Builds an artifact view for an attachment from its id, file name and content type.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.Attachment;

public class AttachmentView extends ArtifactView {
    public AttachmentView(String id, String filename, String contentType) {
        super(id, filename, contentType);
    }

    public AttachmentView() {
    }

    public AttachmentView(Attachment attachment) {
        // A null file yields a null filename instead of a NullPointerException.
        this(attachment.getId(), attachment.getFile() != null ? attachment.getFile().getName() : null, attachment.getContentType());
    }
}
