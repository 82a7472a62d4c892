package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.events.XLReleaseEvent;

/**
 * Delivers events to the listeners registered on it.
 */
public interface EventBus {
    void register(Object listener);

    void deregister(Object listener);

    void publish(XLReleaseEvent event);
}
