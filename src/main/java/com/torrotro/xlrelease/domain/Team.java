package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A team of a release, a template or a folder: its principals (members), its roles and the
 * permissions it grants them.
 */
@Metadata(description = "A team of a release, a template or a folder: members, roles and permissions.")
public class Team extends BaseConfigurationItem {
    public static final String FOLDER_OWNER_TEAM = "Folder Owner";
    public static final String RELEASE_ADMIN_TEAM = "Release Admin";
    public static final String TEMPLATE_OWNER_TEAM = "Template Owner";

    private static final Set<String> SYSTEM_TEAMS = Set.of(FOLDER_OWNER_TEAM, RELEASE_ADMIN_TEAM, TEMPLATE_OWNER_TEAM);

    @Property(required = true)
    private String teamName;
    /** User names. */
    @Property
    private List<String> members = new ArrayList<>();
    /** Role names. */
    @Property
    private List<String> roles = new ArrayList<>();
    /** Permission names. */
    @Property
    private List<String> permissions = new ArrayList<>();

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members == null ? new ArrayList<>() : new ArrayList<>(members);
    }

    /** Adds the user unless it is null or already a member. */
    public void addMember(String member) {
        if (member != null && !hasMember(member)) {
            members.add(member);
        }
    }

    /** Whether the user is one of the principals of the team; user names compare ignoring case. */
    public Boolean hasMember(String username) {
        return username != null && members.stream().anyMatch(username::equalsIgnoreCase);
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles == null ? new ArrayList<>() : new ArrayList<>(roles);
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions == null ? new ArrayList<>() : new ArrayList<>(permissions);
    }

    /** One of the built-in teams ("Folder Owner", "Release Admin", "Template Owner"), which keep their name. */
    public boolean isSystemTeam() {
        return teamName != null && SYSTEM_TEAMS.contains(teamName);
    }

    /** Teams are equal when id, name, members, roles and permissions are; the order of the lists does not count. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Team team) || !getClass().equals(other.getClass())) {
            return false;
        }
        return Objects.equals(id, team.id)
                && Objects.equals(teamName, team.teamName)
                && Objects.equals(asSet(members), asSet(team.members))
                && Objects.equals(asSet(roles), asSet(team.roles))
                && Objects.equals(asSet(permissions), asSet(team.permissions));
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, teamName, asSet(members), asSet(roles), asSet(permissions));
    }

    private static Set<String> asSet(List<String> values) {
        return values == null ? Set.of() : new HashSet<>(values);
    }
}
