/*
 * An event with a single final Phase field; reflection equality compares such events by that
 * phase.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public class PhaseCreatedEvent extends XLReleaseEvent {
    private final Phase phase;

    public PhaseCreatedEvent(Phase phase) {
        this.phase = phase;
    }

    public Phase phase() {
        return phase;
    }
}
