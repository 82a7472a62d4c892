package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.security.SecuredCi;

import java.util.List;

/**
 * The teams of the containers (folders, releases, templates) that carry their own security. A
 * container carries its own security from the moment teams are stored on it.
 */
public interface TeamRepository {

    /** The teams stored on the secured CI, by name; none for null. */
    List<Team> getTeams(SecuredCi securedCi);

    /** Stores the team (it has its id) on the container, which then carries its own security. */
    Team create(String containerId, Team team);

    /** Replaces the teams of the container with these (they have their ids); the container then carries its own security. */
    List<Team> saveTeamsToPlatform(String containerId, List<Team> teams);

    void delete(String teamId);

    /** Removes the teams of the container and its own security, so it inherits that of its parents again. */
    void deleteTeamsFromPlatform(String containerId);
}
