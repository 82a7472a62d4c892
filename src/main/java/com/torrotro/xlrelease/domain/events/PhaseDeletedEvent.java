/*
 * An event that wraps one Phase; it stores nothing else apart from the inherited user name.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public class PhaseDeletedEvent extends XLReleaseEvent {
    private final Phase phase;

    public PhaseDeletedEvent(Phase phase) {
        this.phase = phase;
    }

    public Phase phase() {
        return phase;
    }
}
