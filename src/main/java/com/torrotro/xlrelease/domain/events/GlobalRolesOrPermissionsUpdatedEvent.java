package com.torrotro.xlrelease.domain.events;

/**
 * The global roles or their permissions changed.
 */
public class GlobalRolesOrPermissionsUpdatedEvent extends XLReleaseEvent {
    public GlobalRolesOrPermissionsUpdatedEvent() {
    }

    public static GlobalRolesOrPermissionsUpdatedEvent apply() {
        return new GlobalRolesOrPermissionsUpdatedEvent();
    }
}
