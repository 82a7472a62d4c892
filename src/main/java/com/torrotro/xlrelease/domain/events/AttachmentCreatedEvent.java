/*
 * Event announcing that an attachment was created, carrying the id of the container it belongs to
 * and the attachment itself, both fixed at construction.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Attachment;

public class AttachmentCreatedEvent extends XLReleaseEvent {
    private final String containerId;
    private final Attachment attachment;

    public AttachmentCreatedEvent(String containerId, Attachment attachment) {
        this.containerId = containerId;
        this.attachment = attachment;
    }

    public String containerId() {
        return containerId;
    }

    public Attachment attachment() {
        return attachment;
    }
}
