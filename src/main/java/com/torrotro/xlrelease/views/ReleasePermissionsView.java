package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.views.converters.TeamMemberViewConverter;

import java.util.List;

/**
 * The permissions a team of the release or template may be given, and its teams.
 */
public class ReleasePermissionsView {
    private final List<String> permissions;
    private final List<TeamView> teams;

    public ReleasePermissionsView(List<String> permissions, Release release, TeamMemberViewConverter teamMemberViewConverter) {
        this.permissions = permissions;
        this.teams = release.getTeams().stream().map(team -> new TeamView(team, teamMemberViewConverter)).toList();
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public List<TeamView> getTeams() {
        return teams;
    }
}
