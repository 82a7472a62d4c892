/*
 * An event that pairs the Phase before a change with the Phase after it. Both are kept as given so
 * that listeners can compare them.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public class PhaseUpdatedEvent extends XLReleaseEvent {
    private final Phase original;
    private final Phase updated;

    public PhaseUpdatedEvent(Phase original, Phase updated) {
        this.original = original;
        this.updated = updated;
    }

    public Phase original() {
        return original;
    }

    public Phase updated() {
        return updated;
    }
}
