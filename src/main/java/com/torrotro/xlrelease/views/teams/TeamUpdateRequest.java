package com.torrotro.xlrelease.views.teams;

import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdDeserializer;

import java.util.List;
import java.util.Set;

import scala.collection.immutable.Seq;
import scala.jdk.javaapi.CollectionConverters;

import tools.jackson.databind.annotation.JsonDeserialize;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkNotNull;

/**
 * One edit of the teams of a container (folder), on the team of that name: create or delete it,
 * or add or remove principals, roles or permissions (the values).
 */
public record TeamUpdateRequest(@JsonDeserialize(using = DomainIdDeserializer.class) String containerId, String teamName, Action action, List<String> values) {

    public enum Action {
        CREATE, DELETE, ADD_PRINCIPALS, REMOVE_PRINCIPALS, ADD_ROLES, REMOVE_ROLES, ADD_PERMISSIONS, REMOVE_PERMISSIONS
    }

    /**
     * Every request must be on a named team of the container and have an action; creating and
     * deleting take no values, the other actions at least one; added permissions must be known and
     * system teams cannot be deleted.
     *
     * @throws com.torrotro.deployit.checks.Checks.IncorrectArgumentException on the first invalid request
     */
    public static void validate(String containerId, Seq<TeamUpdateRequest> requests) {
        checkNotNull(requests, "No team update requests submitted.");
        for (TeamUpdateRequest request : CollectionConverters.asJava(requests)) {
            checkNotNull(request, "Empty team update request.");
            checkArgument(containerId.equals(request.containerId()), "Team update request on '%s' does not belong to '%s'", request.containerId(), containerId);
            checkArgument(request.teamName() != null && !request.teamName().isBlank(), "Team update request without team name in '%s'", containerId);
            checkArgument(request.action() != null, "Team update request on team '%s' without action", request.teamName());
            boolean hasValues = request.values() != null && !request.values().isEmpty();
            if (request.action() == Action.CREATE || request.action() == Action.DELETE) {
                checkArgument(!hasValues, "Team update request %s of team '%s' takes no values", request.action(), request.teamName());
            } else {
                checkArgument(hasValues, "Team update request %s of team '%s' has no values", request.action(), request.teamName());
            }
            if (request.action() == Action.DELETE) {
                checkArgument(!isSystemTeam(request.teamName()), "Cannot delete system team '%s'", request.teamName());
            }
            if (request.action() == Action.ADD_PERMISSIONS) {
                List<String> unknown = request.values().stream().filter(permission -> Permission.find(permission) == null).toList();
                checkArgument(unknown.isEmpty(), "Unknown permissions found: '%s'", String.join(", ", unknown));
            }
        }
    }

    private static boolean isSystemTeam(String teamName) {
        return Set.of(Team.FOLDER_OWNER_TEAM, Team.RELEASE_ADMIN_TEAM, Team.TEMPLATE_OWNER_TEAM).contains(teamName);
    }
}
