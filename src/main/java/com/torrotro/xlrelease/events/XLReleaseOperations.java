/*
 * Turns recorded operations into events and publishes them on the bus.
 */
package com.torrotro.xlrelease.events;

import java.util.List;

public final class XLReleaseOperations {
    private XLReleaseOperations() {
    }

    public static void publishEvents(List<XLReleaseOperation> operations, XLReleaseEventBus eventBus) {
        // Events are published in list order, and each operation's events in the order toEvents
        // gives; an operation with no events publishes nothing.
        operations.forEach(operation -> operation.toEvents().forEach(eventBus::publish));
    }
}
