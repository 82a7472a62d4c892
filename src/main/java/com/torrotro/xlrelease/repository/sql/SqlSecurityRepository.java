/*
 * Keeps the teams of a container through a TeamStore built from the JDBC template and sequences,
 * converting Scala sets and options at the boundary. Lookups by id or name load every team of the
 * container and pick the first match in memory, giving None when nothing matches. Edits to a
 * team's members, roles and permissions go through change, which reads the whole team, applies the
 * edit and writes the whole team back.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.repository.SecurityRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import scala.Option;
import scala.collection.immutable.Set;
import scala.jdk.javaapi.CollectionConverters;
import scala.jdk.javaapi.OptionConverters;

@Repository
@IsTransactional
public class SqlSecurityRepository implements SecurityRepository {
    private final TeamStore teams;

    public SqlSecurityRepository(JdbcTemplate xlrRepositoryJdbcTemplate, Sequences sequences) {
        this.teams = new TeamStore(xlrRepositoryJdbcTemplate, sequences);
    }

    @Override
    public Option<Team> findTeamById(String containerId, String teamId) {
        // Ids are compared with equals, so the match is exact and case-sensitive; names in
        // findTeamByName are compared the same way.
        return OptionConverters.toScala(teams.findByContainer(containerId).stream().filter(team -> team.getId().equals(teamId)).findFirst());
    }

    @Override
    public Option<Team> findTeamByName(String containerId, String teamName) {
        return OptionConverters.toScala(teams.findByContainer(containerId).stream().filter(team -> team.getTeamName().equals(teamName)).findFirst());
    }

    @Override
    public Team getTeam(String teamId) {
        return teams.get(teamId);
    }

    /** The new team's id is the container id and "Team" followed by 32 hexadecimal digits. */
    @Override
    public String createTeam(String containerId, String teamName, Set<String> roles, Set<String> principals, Set<String> permissions) {
        Team team = Type.valueOf(Team.class).getDescriptor().newInstance(containerId + "/Team" + UUID.randomUUID().toString().replace("-", ""));
        team.setTeamName(teamName);
        // The Scala sets are copied into new ArrayLists, so the team holds its own lists in each
        // set's iteration order.
        team.setRoles(new ArrayList<>(CollectionConverters.asJava(roles)));
        team.setMembers(new ArrayList<>(CollectionConverters.asJava(principals)));
        team.setPermissions(new ArrayList<>(CollectionConverters.asJava(permissions)));
        // The team is inserted only after every field is set, so the stored row holds the name,
        // roles, members and permissions given.
        teams.insert(containerId, team);
        return team.getId();
    }

    /** Members already in the team (ignoring case) are not added again. */
    @Override
    public void addPrincipalsToTeam(String teamId, Set<String> principals) {
        change(teamId, team -> CollectionConverters.asJava(principals).forEach(team::addMember));
    }

    /** Members are matched ignoring case. */
    @Override
    public void removePrincipalsFromTeam(String teamId, Set<String> principals) {
        java.util.Set<String> removed = CollectionConverters.asJava(principals);
        // Keeps each member that equals no removed name, ignoring case: members [Alice, bob] with
        // removed {ALICE} become [bob].
        change(teamId, team -> team.setMembers(team.getMembers().stream().filter(member -> removed.stream().noneMatch(member::equalsIgnoreCase)).toList()));
    }

    @Override
    public void addRolesByNameToTeam(String teamId, Set<String> roleNames) {
        // Unlike members, role names and permissions are matched exactly, case included, by
        // withAdded and withoutRemoved.
        change(teamId, team -> team.setRoles(withAdded(team.getRoles(), CollectionConverters.asJava(roleNames))));
    }

    @Override
    public void removeRolesByNameFromTeam(String teamId, Set<String> roleNames) {
        change(teamId, team -> team.setRoles(withoutRemoved(team.getRoles(), CollectionConverters.asJava(roleNames))));
    }

    @Override
    public void addPermissionsToTeam(String teamId, Set<String> permissions) {
        change(teamId, team -> team.setPermissions(withAdded(team.getPermissions(), CollectionConverters.asJava(permissions))));
    }

    @Override
    public void removePermissionsFromTeam(String teamId, Set<String> permissions) {
        change(teamId, team -> team.setPermissions(withoutRemoved(team.getPermissions(), CollectionConverters.asJava(permissions))));
    }

    @Override
    public void deleteTeam(String teamId) {
        teams.delete(teamId);
    }

    private void change(String teamId, Consumer<Team> change) {
        // All six edit methods read, change and update through here, so the edit made in the
        // consumer is what gets written back.
        Team team = teams.get(teamId);
        change.accept(team);
        teams.update(team);
    }

    /**
     * Keeps the existing order and appends each added value not yet present: [a, b] with {b, c}
     * gives [a, b, c].
     */
    private static List<String> withAdded(List<String> values, Collection<String> added) {
        List<String> result = new ArrayList<>(values);
        added.stream().filter(value -> !result.contains(value)).forEach(result::add);
        return result;
    }

    private static List<String> withoutRemoved(List<String> values, Collection<String> removed) {
        // Drops every value equal to one in removed: [a, b, c] without {b} gives [a, c]. The
        // result is the unmodifiable list of Stream.toList.
        return values.stream().filter(value -> !removed.contains(value)).toList();
    }
}
