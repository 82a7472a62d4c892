/*
 * An event that pairs a Release with a ReleaseCreationOrigin such as Imported or
 * CreatedWithoutTemplate. The origin's toString gives its simple class name, so a printed event
 * shows which kind it was.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;

public class ReleaseCreatedEvent extends XLReleaseEvent {
    private final Release release;
    private final ReleaseCreationOrigin createdFrom;

    public ReleaseCreatedEvent(Release release, ReleaseCreationOrigin createdFrom) {
        this.release = release;
        this.createdFrom = createdFrom;
    }

    public Release release() {
        return release;
    }

    public ReleaseCreationOrigin createdFrom() {
        return createdFrom;
    }
}
