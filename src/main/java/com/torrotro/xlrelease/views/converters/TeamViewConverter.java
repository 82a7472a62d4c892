/*
 * toView copies the id, name and the member, role and permission lists into new lists; toTeam
 * rebuilds a team through TeamBuilder from the same five fields.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.api.v1.views.TeamView;
import com.torrotro.xlrelease.builder.TeamBuilder;
import com.torrotro.xlrelease.domain.Team;

import java.util.ArrayList;

import org.springframework.stereotype.Component;

/**
 * Converts between teams and the teams of the public API.
 */
@Component
public class TeamViewConverter {

    public TeamView toView(Team team) {
        TeamView view = new TeamView();
        view.setId(team.getId());
        view.setTeamName(team.getTeamName());
        // The three lists are copied into fresh lists, so the team must hold non-null lists here.
        view.setMembers(new ArrayList<>(team.getMembers()));
        view.setRoles(new ArrayList<>(team.getRoles()));
        view.setPermissions(new ArrayList<>(team.getPermissions()));
        return view;
    }

    public Team toTeam(TeamView view) {
        // The view's lists are handed to the builder as they are, without copying.
        return TeamBuilder.newTeam()
                .withId(view.getId())
                .withTeamName(view.getTeamName())
                .withMembers(view.getMembers())
                .withRoles(view.getRoles())
                .withPermissions(view.getPermissions())
                .build();
    }
}
