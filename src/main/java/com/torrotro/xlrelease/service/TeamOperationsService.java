/*
 * Reads team views and applies batches of team changes through default methods; the implementing
 * class supplies the repositories, secured-item lookup, event bus and limit enforcer through
 * accessors, plus getEffectiveTeams. A batch is grouped by container, and every container is
 * checked for its own security and its team limits before the first write. The operations then run
 * in their given order against the security repository, each publishing a team event, and finally
 * one TeamsUpdatedEvent goes out per container.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.events.TeamCreatedEvent;
import com.torrotro.xlrelease.domain.events.TeamDeletedEvent;
import com.torrotro.xlrelease.domain.events.TeamUpdatedEvent;
import com.torrotro.xlrelease.domain.events.TeamsUpdatedEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.SecurityRepository;
import com.torrotro.xlrelease.repository.TeamRepository;
import com.torrotro.xlrelease.views.TeamView;
import com.torrotro.xlrelease.views.converters.TeamMemberViewConverter;
import com.torrotro.xlrelease.views.converters.TeamViewConverter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import scala.Option;
import scala.collection.immutable.Seq;
import scala.jdk.javaapi.CollectionConverters;

/**
 * Reading the teams of a container as views, and the batches of team update operations.
 */
public interface TeamOperationsService {

    /**
     * The default methods reach every collaborator only through these accessors, so an
     * implementation must return working instances for all of them.
     */
    TeamRepository teamRepository();

    CiIdService ciIdService();

    SecurityRepository securityRepository();

    SecuredCis securedCis();

    XLReleaseEventBus eventBus();

    TeamLimitEnforcer teamLimitEnforcer();

    /** The teams in effect on the container, those of an archived release included. */
    List<Team> getEffectiveTeams(String containerId);

    /** The teams in effect on the live container: its own, else those of the nearest parent that has teams. */
    default List<TeamView> getTeamViews(String containerId) {
        TeamMemberViewConverter memberConverter = new TeamMemberViewConverter();
        return liveEffectiveTeams(containerId).stream().map(team -> new TeamView(team, memberConverter)).toList();
    }

    default List<com.torrotro.xlrelease.api.v1.views.TeamView> getPublicTeamViews(String containerId) {
        TeamViewConverter converter = new TeamViewConverter();
        return liveEffectiveTeams(containerId).stream().map(converter::toView).toList();
    }

    /**
     * Unlike the two methods above, this goes through getEffectiveTeams, so it also covers
     * archived releases, and it uses the caller's converter.
     */
    default List<com.torrotro.xlrelease.api.v1.views.TeamView> getEffectivePublicTeamViews(String containerId, TeamViewConverter converter) {
        return getEffectiveTeams(containerId).stream().map(converter::toView).toList();
    }

    /**
     * Applies the operations in their order, all or none. The teams of a container that inherits its
     * security cannot be changed this way, and the team limits are checked for each container before
     * anything is written.
     *
     * @throws com.torrotro.xlrelease.exception.RateLimitReachedException when a team limit would be exceeded
     * @throws NotFoundException when a team to update or delete does not exist
     */
    @IsTransactional
    default void executeTeamUpdateOperations(Seq<TeamUpdateOperation> operations) {
        List<TeamUpdateOperation> allOperations = CollectionConverters.asJava(operations);
        // LinkedHashMap keeps containers in order of first appearance and each list keeps the
        // given order: operations A1, B1, A2 group as A to [A1, A2] and B to [B1].
        Map<String, List<TeamUpdateOperation>> operationsByContainer = allOperations.stream()
                .collect(Collectors.groupingBy(TeamUpdateOperation::containerId, LinkedHashMap::new, Collectors.toList()));
        operationsByContainer.forEach((containerId, containerOperations) -> {
            String ownSecurityUid = securedCis().getSecuredCi(containerId).getSecurityUid();
            String effectiveSecurityUid = securedCis().getEffectiveSecuredCi(containerId).getSecurityUid();
            // Differing uids mean the container takes its security from a parent, so the batch
            // stops here before anything is written.
            if (!ownSecurityUid.equals(effectiveSecurityUid)) {
                throw new Checks.IncorrectArgumentException(String.format("Security in container %s is inherited", containerId));
            }
            // Each container's limits are judged with only its own operations; since every check
            // ends before the first write, a limit failure on a later container leaves earlier
            // ones untouched.
            teamLimitEnforcer().enforceLimitForTeamOperations(containerId, containerOperations);
        });
        // Operations run in the given order, not grouped, so a delete followed by a create of the
        // same team name in one container happens in that order.
        allOperations.forEach(this::executeTeamUpdateOperation);
        // One summary event per touched container, after all per-team events.
        operationsByContainer.keySet().forEach(containerId -> eventBus().publish(TeamsUpdatedEvent.apply(containerId)));
    }

    private void executeTeamUpdateOperation(TeamUpdateOperation operation) {
        String containerId = operation.containerId();
        SecurityRepository repository = securityRepository();
        if (operation instanceof CreateTeamOperation create) {
            TeamMembership membership = create.membership();
            // The team is read back by its new id so the event carries the stored team.
            String teamId = repository.createTeam(containerId, create.teamName(), membership.roles(), membership.principals(), membership.permissions());
            eventBus().publish(TeamCreatedEvent.apply(containerId, repository.getTeam(teamId)));
        } else if (operation instanceof DeleteTeamOperation) {
            // Read before deletion so the event can still carry the deleted team.
            Team team = existingTeam(containerId, operation.teamName());
            repository.deleteTeam(team.getId());
            eventBus().publish(TeamDeletedEvent.apply(containerId, team));
        } else if (operation instanceof UpdateTeamOperation update) {
            Team team = existingTeam(containerId, operation.teamName());
            String teamId = team.getId();
            TeamMembership added = update.added();
            TeamMembership removed = update.removed();
            // Removals run before additions, so a name listed in both removed and added ends up in
            // the team; empty sets make no repository call.
            if (removed.principals().nonEmpty()) {
                repository.removePrincipalsFromTeam(teamId, removed.principals());
            }
            if (removed.roles().nonEmpty()) {
                repository.removeRolesByNameFromTeam(teamId, removed.roles());
            }
            if (removed.permissions().nonEmpty()) {
                repository.removePermissionsFromTeam(teamId, removed.permissions());
            }
            if (added.principals().nonEmpty()) {
                repository.addPrincipalsToTeam(teamId, added.principals());
            }
            if (added.roles().nonEmpty()) {
                repository.addRolesByNameToTeam(teamId, added.roles());
            }
            if (added.permissions().nonEmpty()) {
                repository.addPermissionsToTeam(teamId, added.permissions());
            }
            Team updated = repository.getTeam(teamId);
            // No event is published when the team read back equals the one read before the
            // changes.
            if (!team.equals(updated)) {
                eventBus().publish(TeamUpdatedEvent.apply(containerId, team, updated));
            }
        }
    }

    private Team existingTeam(String containerId, String teamName) {
        Option<Team> team = securityRepository().findTeamByName(containerId, teamName);
        // A missing team stops the batch with NotFoundException.
        if (team.isEmpty()) {
            throw new NotFoundException("Team %s not found in %s", teamName, containerId);
        }
        return team.get();
    }

    private List<Team> liveEffectiveTeams(String containerId) {
        // Both view methods use this: the teams come from the effective secured item, so a
        // container that inherits security shows its ancestor's teams.
        return teamRepository().getTeams(securedCis().getEffectiveSecuredCi(containerId));
    }
}
