/*
 * An event that records a Phase together with the index it moved from and the index it moved to.
 * The indexes are boxed Integers, so either may be null, and nothing here checks that they differ
 * or lie in range.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public class PhaseMovedEvent extends XLReleaseEvent {
    private final Phase phase;
    private final Integer originIndex;
    private final Integer targetIndex;

    public PhaseMovedEvent(Phase phase, Integer originIndex, Integer targetIndex) {
        this.phase = phase;
        this.originIndex = originIndex;
        this.targetIndex = targetIndex;
    }

    public Phase phase() {
        return phase;
    }

    public Integer originIndex() {
        return originIndex;
    }

    public Integer targetIndex() {
        return targetIndex;
    }
}
