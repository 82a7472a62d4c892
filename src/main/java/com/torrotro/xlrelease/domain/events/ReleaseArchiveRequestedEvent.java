/*
 * An event that holds one Release, stored as passed in and returned unchanged by release().
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;

public class ReleaseArchiveRequestedEvent extends XLReleaseEvent {
    private final Release release;

    public ReleaseArchiveRequestedEvent(Release release) {
        this.release = release;
    }

    public Release release() {
        return release;
    }
}
