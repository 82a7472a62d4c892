/*
 * Converts between a Team and a flat view in which principals and roles share one member list,
 * each entry tagged with its member type. The Team constructor maps members as PRINCIPAL and roles
 * as ROLE through the converter. toTeam splits the list back by that tag and rebuilds a Team with
 * TeamBuilder.
 */
package com.torrotro.xlrelease.views;

import com.google.common.collect.Lists;
import com.torrotro.xlrelease.api.v1.views.TeamMemberView;
import com.torrotro.xlrelease.builder.TeamBuilder;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdDeserializer;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdSerializer;
import com.torrotro.xlrelease.views.converters.TeamMemberViewConverter;

import java.util.List;
import java.util.stream.Collectors;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

public class TeamView {

    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String id;
    private String teamName;
    /**
     * Both lists start empty, so the no-argument constructor never leaves them null; the
     * five-argument constructor replaces them with whatever it is given.
     */
    private List<TeamMemberView> members = Lists.newArrayList();
    private List<String> permissions = Lists.newArrayList();
    private boolean systemTeam;

    public TeamView() {
    }

    public TeamView(Team team, TeamMemberViewConverter teamMemberViewConverter) {
        this.id = team.getId();
        this.teamName = team.getTeamName();
        // Principals are added before roles, so members lists every principal first, then every
        // role.
        this.members.addAll(team.getMembers().stream().map(member -> teamMemberViewConverter.toView(member, TeamMemberView.MemberType.PRINCIPAL)).collect(Collectors.toList()));
        this.members.addAll(team.getRoles().stream().map(role -> teamMemberViewConverter.toView(role, TeamMemberView.MemberType.ROLE)).collect(Collectors.toList()));
        // Replaces the initial empty list with the team's own list reference.
        this.permissions = team.getPermissions();
        this.systemTeam = team.isSystemTeam();
    }

    public TeamView(String id, String teamName, List<TeamMemberView> members, List<String> permissions, boolean systemTeam) {
        this.id = id;
        this.teamName = teamName;
        this.members = members;
        this.permissions = permissions;
        this.systemTeam = systemTeam;
    }

    public String getId() {
        return id;
    }

    public String getTeamName() {
        return teamName;
    }

    public List<TeamMemberView> getMembers() {
        return members;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public boolean isSystemTeam() {
        return systemTeam;
    }

    public Team toTeam() {
        // A member whose type is neither PRINCIPAL nor ROLE, including null, matches neither
        // filter and is left out of the rebuilt team.
        List<String> principals = members.stream()
                .filter(member -> member.getType() == TeamMemberView.MemberType.PRINCIPAL)
                .map(TeamMemberView::getName)
                .collect(Collectors.toList());
        List<String> roles = members.stream()
                .filter(member -> member.getType() == TeamMemberView.MemberType.ROLE)
                .map(TeamMemberView::getName)
                .collect(Collectors.toList());

        // Within each list, names keep the order they had in members.
        return TeamBuilder.newTeam().
                withId(id).
                withTeamName(teamName).
                withMembers(principals).
                withRoles(roles).
                withPermissions(permissions).
                build();
    }
}
