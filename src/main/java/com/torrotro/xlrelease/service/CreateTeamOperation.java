package com.torrotro.xlrelease.service;

/**
 * Creates the team in the container with the given principals, roles and permissions.
 */
public record CreateTeamOperation(String containerId, String teamName, TeamMembership membership) implements TeamUpdateOperation {
}
