/*
 * An event with a single final Release field; two such events are equal when their releases are
 * equal.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;

public class ReleaseDuplicatedEvent extends XLReleaseEvent {
    private final Release release;

    public ReleaseDuplicatedEvent(Release release) {
        this.release = release;
    }

    public Release release() {
        return release;
    }
}
