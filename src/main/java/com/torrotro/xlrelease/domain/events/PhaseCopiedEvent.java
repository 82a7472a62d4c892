/*
 * An event that holds one Phase, set by the constructor and returned by phase().
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public class PhaseCopiedEvent extends XLReleaseEvent {
    private final Phase phase;

    public PhaseCopiedEvent(Phase phase) {
        this.phase = phase;
    }

    public Phase phase() {
        return phase;
    }
}
