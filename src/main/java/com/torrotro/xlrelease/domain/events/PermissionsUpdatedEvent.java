/*
 * An event that carries a list of teams. The constructor keeps the caller's list itself, so later
 * changes to that list show through teams().
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Team;

import java.util.List;

public class PermissionsUpdatedEvent extends XLReleaseEvent {
    private final List<Team> teams;

    public PermissionsUpdatedEvent(List<Team> teams) {
        this.teams = teams;
    }

    public List<Team> teams() {
        return teams;
    }
}
