/*
 * Keeps the teams of a container through a TeamStore. saveTeamsToPlatform replaces the container's
 * teams: it deletes them all, calls TeamStore.secure for the container and inserts the new teams.
 * deleteTeamsFromPlatform deletes them and calls TeamStore.unsecure.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.repository.TeamRepository;
import com.torrotro.xlrelease.security.SecuredCi;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@IsTransactional
public class SqlTeamRepository implements TeamRepository {
    private final TeamStore teams;

    public SqlTeamRepository(JdbcTemplate xlrRepositoryJdbcTemplate, Sequences sequences) {
        this.teams = new TeamStore(xlrRepositoryJdbcTemplate, sequences);
    }

    @Override
    public List<Team> getTeams(SecuredCi securedCi) {
        // A null secured object gives an empty list without a query.
        return securedCi == null ? new ArrayList<>() : teams.findByContainer(securedCi.getId());
    }

    @Override
    public Team create(String containerId, Team team) {
        teams.insert(containerId, team);
        return team;
    }

    @Override
    public List<Team> saveTeamsToPlatform(String containerId, List<Team> newTeams) {
        teams.deleteByContainer(containerId);
        teams.secure(containerId);
        // The given teams are inserted as they are, and the same list is returned.
        newTeams.forEach(team -> teams.insert(containerId, team));
        return newTeams;
    }

    @Override
    public void delete(String teamId) {
        teams.delete(teamId);
    }

    @Override
    public void deleteTeamsFromPlatform(String containerId) {
        teams.deleteByContainer(containerId);
        teams.unsecure(containerId);
    }
}
