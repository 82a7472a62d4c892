/*
 * Merges a batch of team edit requests into the fewest operations by walking the requests once. An
 * ordered list of pending operations, kept in request order, is shared with a map from each
 * (container id, team name) pair to that team's current pending operation. A creation starts a new
 * pending operation. A deletion drops the pending one and adds a deletion unless it cancels a
 * creation. Member edits are folded into the pending operation, and a pending update is opened
 * when there is none. Each pending operation is then turned into its result, and updates that
 * change nothing are left out.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.views.teams.TeamUpdateRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import scala.collection.immutable.Seq;
import scala.jdk.javaapi.CollectionConverters;

public final class TeamUpdateOperations {

    private TeamUpdateOperations() {
    }

    /**
     * Merges validated edits, in their order, into at most one operation per team and step: the
     * edits of a team created in the same batch go into its creation, those of an existing team into
     * one update (an added then removed name is removed, and the other way round); a team created and
     * deleted in the batch gives nothing, and a deleted team loses its pending update.
     */
    public static Seq<TeamUpdateOperation> reduce(Seq<TeamUpdateRequest> requests) {
        List<PendingOperation> operations = new ArrayList<>();
        Map<List<String>, PendingOperation> pendingByTeam = new HashMap<>();
        for (TeamUpdateRequest request : CollectionConverters.asJava(requests)) {
            // List.of gives a key compared by its elements, so requests for the same container and
            // team name meet in the map; List.of rejects null, so a null container id or team name
            // throws NullPointerException here.
            List<String> team = List.of(request.containerId(), request.teamName());
            PendingOperation pending = pendingByTeam.get(team);
            switch (request.action()) {
                // Any earlier pending operation of the team stays in the list; only the map moves
                // to the new creation, so later edits of the team go into it.
                case CREATE -> {
                    PendingOperation created = new PendingOperation(Step.CREATE, request.containerId(), request.teamName());
                    operations.add(created);
                    pendingByTeam.put(team, created);
                }
                // The removal from the list matches this exact instance, since PendingOperation
                // keeps Object's equals. For example, CREATE then ADD_ROLES then DELETE leaves
                // nothing, while ADD_ROLES then DELETE leaves one deletion.
                case DELETE -> {
                    pendingByTeam.remove(team);
                    if (pending != null) {
                        operations.remove(pending);
                    }
                    if (pending == null || pending.step != Step.CREATE) {
                        operations.add(new PendingOperation(Step.DELETE, request.containerId(), request.teamName()));
                    }
                }
                // The map only ever holds a CREATE or UPDATE step, since a deletion removes its
                // entry and is never put. So these edits land in a creation or in an update.
                default -> {
                    if (pending == null) {
                        pending = new PendingOperation(Step.UPDATE, request.containerId(), request.teamName());
                        operations.add(pending);
                        pendingByTeam.put(team, pending);
                    }
                    pending.apply(request.action(), request.values());
                }
            }
        }
        // Updates that change nothing come back null and are filtered out.
        List<TeamUpdateOperation> reduced = operations.stream().map(PendingOperation::toOperation).filter(Objects::nonNull).toList();
        return CollectionConverters.asScala(reduced).toSeq();
    }

    private enum Step {
        CREATE, UPDATE, DELETE
    }

    /**
     * The accumulated change of one team, with its step fixed at construction. The
     * insertion-ordered sets drop duplicate names and keep the order in which names were first
     * added.
     */
    private static final class PendingOperation {
        private final Step step;
        private final String containerId;
        private final String teamName;
        private final Set<String> addedPrincipals = new LinkedHashSet<>();
        private final Set<String> addedRoles = new LinkedHashSet<>();
        private final Set<String> addedPermissions = new LinkedHashSet<>();
        private final Set<String> removedPrincipals = new LinkedHashSet<>();
        private final Set<String> removedRoles = new LinkedHashSet<>();
        private final Set<String> removedPermissions = new LinkedHashSet<>();

        private PendingOperation(Step step, String containerId, String teamName) {
            this.step = step;
            this.containerId = containerId;
            this.teamName = teamName;
        }

        private void apply(TeamUpdateRequest.Action action, List<String> values) {
            switch (action) {
                case ADD_PRINCIPALS -> add(addedPrincipals, removedPrincipals, values);
                case REMOVE_PRINCIPALS -> remove(addedPrincipals, removedPrincipals, values);
                case ADD_ROLES -> add(addedRoles, removedRoles, values);
                case REMOVE_ROLES -> remove(addedRoles, removedRoles, values);
                case ADD_PERMISSIONS -> add(addedPermissions, removedPermissions, values);
                case REMOVE_PERMISSIONS -> remove(addedPermissions, removedPermissions, values);
                // Any action other than the six member edits, reaching here through the default
                // branch of reduce, fails the whole reduction.
                default -> throw new IllegalArgumentException("Not a change of team members: " + action);
            }
        }

        private static void add(Set<String> added, Set<String> removed, List<String> values) {
            // Clearing the removal first makes the later edit win. For example, REMOVE_ROLES [a]
            // then ADD_ROLES [a] leaves added {a} and removed {}.
            removed.removeAll(values);
            added.addAll(values);
        }

        /** A team created in the batch has nothing to remove, so its removals are not kept. */
        private void remove(Set<String> added, Set<String> removed, List<String> values) {
            // For an update, ADD_ROLES [a] then REMOVE_ROLES [a] leaves added {} and removed {a}.
            // For a creation, ADD_PRINCIPALS [x, y] then REMOVE_PRINCIPALS [y] leaves added {x}
            // and removed {}.
            added.removeAll(values);
            if (step == Step.UPDATE) {
                removed.addAll(values);
            }
        }

        /** Null for an update that changes nothing. */
        private TeamUpdateOperation toOperation() {
            return switch (step) {
                case CREATE -> new CreateTeamOperation(containerId, teamName, membership(addedPrincipals, addedRoles, addedPermissions));
                case DELETE -> new DeleteTeamOperation(containerId, teamName);
                // All six sets stay empty only when every edit of the team carried an empty value
                // list, because any value leaves a name in one set or the other.
                case UPDATE -> Stream.of(addedPrincipals, addedRoles, addedPermissions, removedPrincipals, removedRoles, removedPermissions).allMatch(Set::isEmpty)
                        ? null
                        : new UpdateTeamOperation(containerId, teamName, membership(addedPrincipals, addedRoles, addedPermissions),
                                membership(removedPrincipals, removedRoles, removedPermissions));
            };
        }

        private static TeamMembership membership(Set<String> principals, Set<String> roles, Set<String> permissions) {
            return new TeamMembership(CollectionConverters.asScala(principals).toSet(), CollectionConverters.asScala(roles).toSet(),
                    CollectionConverters.asScala(permissions).toSet());
        }
    }
}
