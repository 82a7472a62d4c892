/*
 * An event that wraps one Release, set in the constructor and read through release().
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;

public class ReleaseOverdueEvent extends XLReleaseEvent {
    private final Release release;

    public ReleaseOverdueEvent(Release release) {
        this.release = release;
    }

    public Release release() {
        return release;
    }
}
