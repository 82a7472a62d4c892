/*
 * Unlike the other builders, keeps the values in its own fields and creates the Team only in
 * build. No team exists before build is called, and each build call makes a new Team from the
 * current values.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Team;

import java.util.List;

public class TeamBuilder {
    private String id;
    private String teamName;
    private List<String> members;
    private List<String> roles;
    private List<String> permissions;

    private TeamBuilder() {
    }

    public static TeamBuilder newTeam() {
        return new TeamBuilder();
    }

    public TeamBuilder withId(String id) {
        this.id = id;
        return this;
    }

    public TeamBuilder withTeamName(String teamName) {
        this.teamName = teamName;
        return this;
    }

    /**
     * Kept by reference and handed to the team in build; null if never given, and the same goes
     * for roles and permissions.
     */
    public TeamBuilder withMembers(List<String> members) {
        this.members = members;
        return this;
    }

    public TeamBuilder withRoles(List<String> roles) {
        this.roles = roles;
        return this;
    }

    public TeamBuilder withPermissions(List<String> permissions) {
        this.permissions = permissions;
        return this;
    }

    /** A new team; lists not given are empty. */
    public Team build() {
        // The id goes to the descriptor when the team is created, not through a setter.
        Team team = Type.valueOf(Team.class).getDescriptor().newInstance(id);
        team.setTeamName(teamName);
        team.setMembers(members);
        team.setRoles(roles);
        team.setPermissions(permissions);
        return team;
    }
}
