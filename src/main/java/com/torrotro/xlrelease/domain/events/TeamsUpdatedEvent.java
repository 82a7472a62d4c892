package com.torrotro.xlrelease.domain.events;

/**
 * The teams of a release, template or folder changed.
 */
public class TeamsUpdatedEvent extends XLReleaseEvent {
    private final String containerId;

    public TeamsUpdatedEvent(String containerId) {
        this.containerId = containerId;
    }

    public String containerId() {
        return containerId;
    }

    public static TeamsUpdatedEvent apply(String containerId) {
        return new TeamsUpdatedEvent(containerId);
    }
}
