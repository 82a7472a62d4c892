package com.torrotro.xlrelease.utils;

import com.torrotro.deployit.security.Role;
import com.torrotro.xlrelease.domain.events.GlobalRolesOrPermissionsUpdatedEvent;
import com.torrotro.xlrelease.events.EventBus;

import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Tells the event bus that the global roles changed. The bean hands the bus to the static methods
 * when the application starts.
 */
@Component
public class RolePrincipalEventPublisher {
    private static volatile EventBus eventBus;

    public RolePrincipalEventPublisher(EventBus eventBus) {
        RolePrincipalEventPublisher.eventBus = eventBus;
    }

    /** A role was created (no original) or changed. */
    public static void publishCreateOrUpdate(Optional<Role> original, Role updated) {
        publish();
    }

    public static void publishDelete(Optional<Role> deleted) {
        deleted.ifPresent(role -> publish());
    }

    private static void publish() {
        if (eventBus != null) {
            eventBus.publish(GlobalRolesOrPermissionsUpdatedEvent.apply());
        }
    }
}
