package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.domain.Team;

import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * The rows of the teams (XLR_TEAMS: one team as JSON, with its container and name) and of the
 * containers that carry their own security (XLR_SECURED_CIS), shared by the team and security
 * repositories.
 */
final class TeamStore {
    /** The counter of the security uids, shared with the uids of the CIs. */
    private static final String UID_SEQUENCE = "CI_UID";

    private final JdbcTemplate jdbcTemplate;
    private final Sequences sequences;

    TeamStore(JdbcTemplate jdbcTemplate, Sequences sequences) {
        this.jdbcTemplate = jdbcTemplate;
        this.sequences = sequences;
    }

    List<Team> findByContainer(String containerId) {
        return jdbcTemplate.query("SELECT CONTENT FROM XLR_TEAMS WHERE CONTAINER_ID = ? ORDER BY TEAM_NAME, TEAM_ID",
                (rs, row) -> CiJsonStorage.<Team>fromJson(rs.getString(1), null), containerId);
    }

    Optional<Team> find(String teamId) {
        return jdbcTemplate.query("SELECT CONTENT FROM XLR_TEAMS WHERE TEAM_ID = ?",
                (rs, row) -> CiJsonStorage.<Team>fromJson(rs.getString(1), null), teamId).stream().findFirst();
    }

    Team get(String teamId) {
        return find(teamId).orElseThrow(() -> new NotFoundException("Team %s not found", teamId));
    }

    /** Stores a new team on the container, which then carries its own security. */
    void insert(String containerId, Team team) {
        checkArgument(team.getId() != null, "Team '%s' has no id", team.getTeamName());
        checkArgument(team.getTeamName() != null && !team.getTeamName().isBlank(), "A team needs a name");
        Integer sameName = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_TEAMS WHERE CONTAINER_ID = ? AND TEAM_NAME = ?", Integer.class,
                containerId, team.getTeamName());
        checkArgument(sameName == 0, "There is already a team named '%s' in %s", team.getTeamName(), containerId);
        secure(containerId);
        jdbcTemplate.update("INSERT INTO XLR_TEAMS (TEAM_ID, CONTAINER_ID, TEAM_NAME, CONTENT) VALUES (?, ?, ?, ?)",
                team.getId(), containerId, team.getTeamName(), CiJsonStorage.toJson(team));
    }

    void update(Team team) {
        if (jdbcTemplate.update("UPDATE XLR_TEAMS SET TEAM_NAME = ?, CONTENT = ? WHERE TEAM_ID = ?", team.getTeamName(), CiJsonStorage.toJson(team), team.getId()) == 0) {
            throw new NotFoundException("Team %s not found", team.getId());
        }
    }

    void delete(String teamId) {
        jdbcTemplate.update("DELETE FROM XLR_TEAMS WHERE TEAM_ID = ?", teamId);
    }

    void deleteByContainer(String containerId) {
        jdbcTemplate.update("DELETE FROM XLR_TEAMS WHERE CONTAINER_ID = ?", containerId);
    }

    /** Gives the container security of its own, with a new security uid, unless it has it already. */
    void secure(String containerId) {
        Integer rows = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_SECURED_CIS WHERE CONTAINER_ID = ?", Integer.class, containerId);
        if (rows == 0) {
            jdbcTemplate.update("INSERT INTO XLR_SECURED_CIS (CONTAINER_ID, SECURITY_UID) VALUES (?, ?)", containerId, sequences.next(UID_SEQUENCE));
        }
    }

    void unsecure(String containerId) {
        jdbcTemplate.update("DELETE FROM XLR_SECURED_CIS WHERE CONTAINER_ID = ?", containerId);
    }
}
