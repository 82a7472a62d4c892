/*
 * An event that holds a team and a container id. One apply overload takes the id as a string, and
 * the other takes a Release and reads its id through getId(). Both end in the same constructor.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;

public class TeamDeletedEvent extends XLReleaseEvent {
    private final String containerId;
    private final Team team;

    public TeamDeletedEvent(String containerId, Team team) {
        this.containerId = containerId;
        this.team = team;
    }

    public String containerId() {
        return containerId;
    }

    public Team team() {
        return team;
    }

    public static TeamDeletedEvent apply(String containerId, Team team) {
        return new TeamDeletedEvent(containerId, team);
    }

    /**
     * The release is used only for its id. The event keeps no reference to the Release, and a null
     * release throws NullPointerException.
     */
    public static TeamDeletedEvent apply(Release release, Team team) {
        return new TeamDeletedEvent(release.getId(), team);
    }
}
