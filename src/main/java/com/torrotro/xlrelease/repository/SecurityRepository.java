package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Team;

import scala.Option;
import scala.collection.immutable.Set;

/**
 * Team by team changes of the teams stored on a container: members (principals), role names and
 * permission names. Team names are unique within a container.
 */
public interface SecurityRepository {

    Option<Team> findTeamById(String containerId, String teamId);

    Option<Team> findTeamByName(String containerId, String teamName);

    /** @throws com.torrotro.deployit.exception.NotFoundException when there is no team with the id */
    Team getTeam(String teamId);

    /** Creates the team on the container, which then carries its own security, and returns its new id. */
    String createTeam(String containerId, String teamName, Set<String> roles, Set<String> principals, Set<String> permissions);

    void addPrincipalsToTeam(String teamId, Set<String> principals);

    void removePrincipalsFromTeam(String teamId, Set<String> principals);

    void addRolesByNameToTeam(String teamId, Set<String> roleNames);

    void removeRolesByNameFromTeam(String teamId, Set<String> roleNames);

    void addPermissionsToTeam(String teamId, Set<String> permissions);

    void removePermissionsFromTeam(String teamId, Set<String> permissions);

    void deleteTeam(String teamId);
}
