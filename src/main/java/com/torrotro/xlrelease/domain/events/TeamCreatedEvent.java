/*
 * An event that gives a team and the id of the container it belongs to. The two static apply
 * factories build it either from that id directly or from a Release, whose getId() becomes the
 * container id.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;

public class TeamCreatedEvent extends XLReleaseEvent {
    private final String containerId;
    private final Team team;

    public TeamCreatedEvent(String containerId, Team team) {
        this.containerId = containerId;
        this.team = team;
    }

    public String containerId() {
        return containerId;
    }

    public Team team() {
        return team;
    }

    public static TeamCreatedEvent apply(String containerId, Team team) {
        return new TeamCreatedEvent(containerId, team);
    }

    /**
     * A null release throws NullPointerException here, before any event is made.
     */
    public static TeamCreatedEvent apply(Release release, Team team) {
        return new TeamCreatedEvent(release.getId(), team);
    }
}
