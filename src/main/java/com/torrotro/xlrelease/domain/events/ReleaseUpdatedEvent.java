/*
 * An event that carries two Release objects, the state before an update and the state after it.
 * Listeners can compare original() with updated().
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;

public class ReleaseUpdatedEvent extends XLReleaseEvent {
    private final Release original;
    private final Release updated;

    public ReleaseUpdatedEvent(Release original, Release updated) {
        this.original = original;
        this.updated = updated;
    }

    public Release original() {
        return original;
    }

    public Release updated() {
        return updated;
    }
}
