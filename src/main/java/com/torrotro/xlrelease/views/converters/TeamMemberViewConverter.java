package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.api.v1.views.TeamMemberView;

import org.springframework.stereotype.Component;

/**
 * Builds a team member view from a name and member type, keeping no state.
 */
@Component
public class TeamMemberViewConverter {

    public TeamMemberView toView(String name, TeamMemberView.MemberType type) {
        return new TeamMemberView(name, type);
    }
}
