/*
 * An event that carries a container id with a team as it was before a change and as it is after.
 * The static apply factories accept either the container id itself or a Release, whose getId()
 * supplies it. Either way the three values reach the constructor unchanged.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;

public class TeamUpdatedEvent extends XLReleaseEvent {
    private final String containerId;
    private final Team original;
    private final Team updated;

    public TeamUpdatedEvent(String containerId, Team original, Team updated) {
        this.containerId = containerId;
        this.original = original;
        this.updated = updated;
    }

    public String containerId() {
        return containerId;
    }

    public Team original() {
        return original;
    }

    public Team updated() {
        return updated;
    }

    public static TeamUpdatedEvent apply(String containerId, Team original, Team updated) {
        return new TeamUpdatedEvent(containerId, original, updated);
    }

    /**
     * Only release.getId() is kept, not the Release object. A null release throws
     * NullPointerException.
     */
    public static TeamUpdatedEvent apply(Release release, Team original, Team updated) {
        return new TeamUpdatedEvent(release.getId(), original, updated);
    }
}
