package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.events.XLReleaseEvent;

import java.util.List;

/**
 * A change made while a script ran, published as events once the changes are saved.
 */
public interface XLReleaseOperation {
    /** The events that tell of this change; none by default. */
    default List<XLReleaseEvent> toEvents() {
        return List.of();
    }
}
