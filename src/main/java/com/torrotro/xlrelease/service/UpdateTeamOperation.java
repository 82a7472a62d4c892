package com.torrotro.xlrelease.service;

/**
 * Adds principals, roles and permissions to an existing team of the container and removes others;
 * a name is never both added and removed.
 */
public record UpdateTeamOperation(String containerId, String teamName, TeamMembership added, TeamMembership removed) implements TeamUpdateOperation {
}
