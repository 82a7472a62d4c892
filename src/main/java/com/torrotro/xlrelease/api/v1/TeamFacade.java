/*
 * Team management for containers and releases: each public method checks the caller's permissions,
 * validates the container and any permission names, then hands the work to the team service, its
 * security repository or the release actor service. The bulk path in setTeams converts submitted
 * views into Team objects once and sends them either to the release actor service or to the
 * platform save, depending on the container id. Single-team operations look a team up by id or by
 * name, then go through updateTeamAndFireEvents, which runs the permission check before the
 * change, reloads the team and publishes an event only if something changed. Create and delete
 * publish their own events after the repository write. Apart from the injected collaborators and
 * the fixed system-team list, the class keeps no state.
 */
package com.torrotro.xlrelease.api.v1;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.v1.forms.CreateTeam;
import com.torrotro.xlrelease.api.v1.views.TeamView;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.events.TeamCreatedEvent;
import com.torrotro.xlrelease.domain.events.TeamDeletedEvent;
import com.torrotro.xlrelease.domain.events.TeamUpdatedEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.CreateTeamOperation;
import com.torrotro.xlrelease.service.TeamMembership;
import com.torrotro.xlrelease.service.TeamService;
import com.torrotro.xlrelease.service.TeamUpdateOperation;
import com.torrotro.xlrelease.views.converters.TeamViewConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import scala.Option;
import scala.jdk.javaapi.CollectionConverters;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkNotNull;
import static com.torrotro.xlrelease.repository.Ids.isInRootFolder;
import static com.torrotro.xlrelease.repository.Ids.isReleaseId;

/**
 * Spring component whose collaborators are all final and set once by the constructor, so a single
 * instance can serve every call without holding per-request state.
 */
@Component
public class TeamFacade {

    private final PermissionChecker permissions;
    private final TeamService teamService;
    private final TeamViewConverter teamViewConverter;
    private final ReleaseActorService releaseActorService;
    private final XLReleaseEventBus eventBus;
    /**
     * Team names that setTeams requires in the submitted list when the system-team check applies;
     * matching is exact, case-sensitive string equality on the team name.
     */
    private final static List<String> SYSTEM_TEAMS = Arrays.asList("Folder Owner", "Release Admin", "Template Owner");

    @Autowired
    public TeamFacade(PermissionChecker permissions, TeamService teamService, TeamViewConverter teamViewConverter, ReleaseActorService releaseActorService, XLReleaseEventBus eventBus) {
        this.permissions = permissions;
        this.teamService = teamService;
        this.teamViewConverter = teamViewConverter;
        this.releaseActorService = releaseActorService;
        this.eventBus = eventBus;
    }

    /**
     * The view permission check runs before any data is read, so a caller without view rights gets
     * the permission failure rather than an empty list.
     */
    public List<TeamView> getTeams(String containerId) {
        permissions.checkViewTeams(containerId);
        return teamService.getEffectivePublicTeamViews(containerId, teamViewConverter);
    }

    /**
     * Replaces the full team list of a container in one call. The order matters: null input is
     * rejected first, the views are converted so the permission check can compare the submitted
     * teams with the existing ones, and unknown permission names are rejected before anything is
     * written.
     */
    public List<TeamView> setTeams(String containerId, List<TeamView> teamsToUpdate) {
        checkNotNull(teamsToUpdate, "No teams submitted for update.");
        // The converted list is built once and reused by both the permission check and the save,
        // so both see the same Team objects.
        final List<Team> submittedTeams = teamsToUpdate.stream().map(teamViewConverter::toTeam).toList();
        permissions.checkEditTeamsAgainstExisting(containerId, submittedTeams);
        Set<String> unknownPermissions = findUnknownPermissions(teamsToUpdate);
        checkArgument(unknownPermissions.isEmpty(), "Unknown permissions found: '%s'", String.join(", ", unknownPermissions));

        // Release ids go to the release actor service and skip the system-team check entirely;
        // every other container id takes the platform path.
        if (isReleaseId(containerId)) {
            releaseActorService.updateTeams(containerId, submittedTeams);
        } else {
            // The system teams are required for a root-folder container, or when any teams are
            // submitted at all. Example: an empty list for a container outside the root folder
            // skips the check, while an empty list for a root-folder container fails with all
            // three system teams reported missing.
            if (isInRootFolder(containerId) || !teamsToUpdate.isEmpty()) {
                checkSystemTeamsArePresent(teamsToUpdate);
            }
            teamService.saveTeamsToPlatform(containerId, submittedTeams);
        }
        // The result is read back from the team service after the save rather than echoing the
        // submitted views.
        return teamService.getPublicTeamViews(containerId);
    }

    /**
     * Flattens the permission names of every submitted team into one set, so a name repeated
     * across teams is reported once; an empty team list yields an empty set.
     */
    public Set<String> findUnknownPermissions(final List<TeamView> teamsToUpdate) {
        return extractUnknownPermissions(teamsToUpdate.stream().flatMap(team -> team.getPermissions().stream()).collect(Collectors.toSet()));
    }

    /**
     * Throws through checkArgument, listing every unknown name joined by ", ", so one failure
     * reports all bad names at once.
     */
    private void checkForUnknownPermissions(Set<String> permissions) {
        Set<String> unknown = extractUnknownPermissions(permissions);
        checkArgument(unknown.isEmpty(), "Unknown permissions found: '%s'", String.join(", ", unknown));
    }

    private Set<String> extractUnknownPermissions(final Set<String> permissions) {
        // A name counts as unknown exactly when Permission.find returns null for it; the result is
        // unmodifiable.
        return permissions.stream().filter(p -> Permission.find(p) == null).collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Copies SYSTEM_TEAMS into a new ArrayList because the Arrays.asList list is fixed-size and
     * removeAll on it would throw; the copy also leaves the shared constant untouched. Example:
     * submitted names "Folder Owner" and "Dev" leave "Release Admin" and "Template Owner", so the
     * check fails and names both.
     */
    private void checkSystemTeamsArePresent(final List<TeamView> teamsToUpdate) {
        List<String> missingSystemTeams = new ArrayList<>(SYSTEM_TEAMS);
        List<String> updateTeams = teamsToUpdate.stream().map(TeamView::getTeamName).toList();
        missingSystemTeams.removeAll(updateTeams);
        checkArgument(missingSystemTeams.isEmpty(), "Cannot update teams with the following system teams missing: %s", missingSystemTeams);
    }

    /**
     * Security is treated as inherited when the security uid of the container's own secured CI
     * differs from that of its effective secured CI; equal uids mean the container defines its own
     * security.
     */
    private boolean containerInheritsSecurity(String containerId) {
        String containerSecureId = teamService.securedCis().getSecuredCi(containerId).getSecurityUid();
        String effectiveSecureId = teamService.securedCis().getEffectiveSecuredCi(containerId).getSecurityUid();
        return !containerSecureId.equals(effectiveSecureId);
    }

    /**
     * Guards every single-team operation: teams can only be read or changed on a container that
     * holds its own security, and an inherited one is rejected with an argument error.
     */
    private void checkContainer(final String containerId) {
        if (containerInheritsSecurity(containerId)) {
            throw new Checks.IncorrectArgumentException(String.format("Security in container %s is inherited", containerId));
        }
    }

    /**
     * Order: the view permission check, then the inherited-security check, then the lookup, so a
     * missing team is reported only to a caller allowed to see teams in a container with its own
     * security.
     */
    public Team getTeam(final String containerId, final String teamId) {
        permissions.checkViewTeams(containerId);
        checkContainer(containerId);
        final Option<Team> maybeTeam = teamService.securityRepository().findTeamById(containerId, teamId);
        if (maybeTeam.isDefined()) {
            return maybeTeam.get();
        } else {
            throw new NotFoundException(String.format("Team %s not found", teamId));
        }
    }

    /**
     * Same sequence as getTeam, but the lookup is by team name within the container, and the
     * not-found message names the team.
     */
    public Team findTeam(final String containerId, final String teamName) {
        permissions.checkViewTeams(containerId);

        checkContainer(containerId);
        final Option<Team> maybeTeam = teamService.securityRepository().findTeamByName(containerId, teamName);
        if (maybeTeam.isDefined()) {
            return maybeTeam.get();
        } else {
            throw new NotFoundException(String.format("Team %s not found", teamName));
        }
    }

    /**
     * Builds the membership as Scala sets so the edit-teams check can inspect a full
     * CreateTeamOperation, meaning the name, principals, roles and permissions, before anything is
     * created. The returned value is the id the repository assigned.
     */
    public String createTeam(final String containerId, final CreateTeam createTeam) {
        TeamMembership membership = new TeamMembership(
                CollectionConverters.asScala(createTeam.getPrincipals()).toSet(),
                CollectionConverters.asScala(createTeam.getRoles()).toSet(),
                CollectionConverters.asScala(createTeam.getPermissions()).toSet()
        );

        TeamUpdateOperation op = new CreateTeamOperation(containerId, createTeam.getName(), membership);
        // The single operation is wrapped in a Scala sequence because the permission checker takes
        // a sequence of operations.
        permissions.checkEditTeams(containerId, CollectionConverters.asScala(List.of(op)).toSeq());
        checkContainer(containerId);
        // Collecting into a set collapses duplicate permission names; this same set is validated
        // and then stored.
        Set<String> createTeamPermissions = createTeam.getPermissions().stream().collect(Collectors.toUnmodifiableSet());
        checkForUnknownPermissions(createTeamPermissions);

        // The team limit is enforced before the repository write, so a rejected creation leaves
        // nothing behind.
        teamService.teamLimitEnforcer().enforceLimitForTeamCreation(containerId, createTeam.getName());
        String teamId = teamService.securityRepository().createTeam(
                containerId,
                createTeam.getName(),
                CollectionConverters.asScala(createTeam.getRoles()).toSet(),
                CollectionConverters.asScala(createTeam.getPrincipals()).toSet(),
                CollectionConverters.asScala(createTeamPermissions).toSet()
        );
        // The team is reloaded by its new id so the TeamCreatedEvent carries the state as stored
        // rather than the request form.
        Team team = teamService.securityRepository().getTeam(teamId);
        eventBus.publish(new TeamCreatedEvent(containerId, team));


        return teamId;
    }

    /**
     * The container check runs before the lookup, so an inherited container fails with an argument
     * error even when the team does not exist. The member-edit permission check needs the found
     * team, so it is deferred into updateTeamAndFireEvents and runs just before the write.
     */
    public void addPrincipalsToTeamById(final String containerId, final String teamId, final List<String> principalNames) {
        checkContainer(containerId);
        Option<Team> original = teamService.securityRepository().findTeamById(containerId, teamId);
        if (original.isDefined()) {
            updateTeamAndFireEvents(
                    containerId,
                    original.get(),
                    () -> permissions.checkEditTeamMembers(containerId, original.get()),
                    () -> teamService.securityRepository().addPrincipalsToTeam(teamId, CollectionConverters.asScala(principalNames).toSet())
            );
        } else {
            throw new NotFoundException(String.format("Team %s not found", teamId));
        }
    }

    /**
     * Name variants write through the found team's id, because the repository update methods take
     * an id, not a name.
     */
    public void addPrincipalsToTeamByName(final String containerId, final String teamName, final List<String> principalNames) {
        checkContainer(containerId);
        Option<Team> original = teamService.securityRepository().findTeamByName(containerId, teamName);
        if (original.isDefined()) {
            updateTeamAndFireEvents(
                    containerId,
                    original.get(),
                    () -> permissions.checkEditTeamMembers(containerId, original.get()),
                    () -> teamService.securityRepository().addPrincipalsToTeam(original.get().getId(), CollectionConverters.asScala(principalNames).toSet())
            );
        } else {
            throw new NotFoundException(String.format("Team %s not found", teamName));
        }
    }

    /**
     * Removal follows the same check, lookup, permission and event sequence as adding; whether the
     * team changed decides if an update event is published.
     */
    public void removePrincipalsFromTeamById(final String containerId, final String teamId, final List<String> principalNames) {
        checkContainer(containerId);
        Option<Team> original = teamService.securityRepository().findTeamById(containerId, teamId);
        if (original.isDefined()) {
            updateTeamAndFireEvents(
                    containerId,
                    original.get(),
                    () -> permissions.checkEditTeamMembers(containerId, original.get()),
                    () -> teamService.securityRepository().removePrincipalsFromTeam(teamId, CollectionConverters.asScala(principalNames).toSet())
            );
        } else {
            throw new NotFoundException(String.format("Team %s not found", teamId));
        }
    }

    /**
     * Same as removal by id, but the target is resolved by name and the write uses the found
     * team's id.
     */
    public void removePrincipalsFromTeamByName(final String containerId, final String teamName, final List<String> principalNames) {
        checkContainer(containerId);
        Option<Team> original = teamService.securityRepository().findTeamByName(containerId, teamName);
        if (original.isDefined()) {
            updateTeamAndFireEvents(
                    containerId,
                    original.get(),
                    () -> permissions.checkEditTeamMembers(containerId, original.get()),
                    () -> teamService.securityRepository().removePrincipalsFromTeam(original.get().getId(), CollectionConverters.asScala(principalNames).toSet())
            );
        } else {
            throw new NotFoundException(String.format("Team %s not found", teamName));
        }
    }

    /**
     * Role changes are authorised with the same member-edit check as principal changes, not with
     * the permission-edit check.
     */
    public void addRoleNamesToTeamById(final String containerId, final String teamId, final List<String> roleNames) {
        checkContainer(containerId);
        Option<Team> original = teamService.securityRepository().findTeamById(containerId, teamId);
        if (original.isDefined()) {
            updateTeamAndFireEvents(
                    containerId,
                    original.get(),
                    () -> permissions.checkEditTeamMembers(containerId, original.get()),
                    () -> teamService.securityRepository().addRolesByNameToTeam(teamId, CollectionConverters.asScala(roleNames).toSet())
            );
        } else {
            throw new NotFoundException(String.format("Team %s not found", teamId));
        }
    }

    /**
     * By-name counterpart of addRoleNamesToTeamById; the role names are passed to the repository
     * as a Scala set, so duplicates in the list collapse.
     */
    public void addRoleNamesToTeamByName(final String containerId, final String teamName, final List<String> roleNames) {
        checkContainer(containerId);
        Option<Team> original = teamService.securityRepository().findTeamByName(containerId, teamName);
        if (original.isDefined()) {
            updateTeamAndFireEvents(
                    containerId,
                    original.get(),
                    () -> permissions.checkEditTeamMembers(containerId, original.get()),
                    () -> teamService.securityRepository().addRolesByNameToTeam(original.get().getId(), CollectionConverters.asScala(roleNames).toSet())
            );
        } else {
            throw new NotFoundException(String.format("Team %s not found", teamName));
        }
    }

    /**
     * Removes roles by name using the member-edit check; if none of the given roles were on the
     * team, the reloaded team can equal the original and no event is published.
     */
    public void removeRoleNamesFromTeamById(final String containerId, final String teamId, final List<String> roleNames) {
        checkContainer(containerId);
        Option<Team> original = teamService.securityRepository().findTeamById(containerId, teamId);
        if (original.isDefined()) {
            updateTeamAndFireEvents(
                    containerId,
                    original.get(),
                    () -> permissions.checkEditTeamMembers(containerId, original.get()),
                    () -> teamService.securityRepository().removeRolesByNameFromTeam(teamId, CollectionConverters.asScala(roleNames).toSet())
            );
        } else {
            throw new NotFoundException(String.format("Team %s not found", teamId));
        }
    }

    /**
     * By-name counterpart of removeRoleNamesFromTeamById, writing through the id of the team found
     * by name.
     */
    public void removeRoleNamesFromTeamByName(final String containerId, final String teamName, final List<String> roleNames) {
        checkContainer(containerId);
        Option<Team> original = teamService.securityRepository().findTeamByName(containerId, teamName);
        if (original.isDefined()) {
            updateTeamAndFireEvents(
                    containerId,
                    original.get(),
                    () -> permissions.checkEditTeamMembers(containerId, original.get()),
                    () -> teamService.securityRepository().removeRolesByNameFromTeam(original.get().getId(), CollectionConverters.asScala(roleNames).toSet())
            );
        } else {
            throw new NotFoundException(String.format("Team %s not found", teamName));
        }
    }

    /**
     * Unknown permission names are rejected before the team lookup, so a bad name fails with an
     * argument error even when the team does not exist.
     */
    public void addPermissionsToTeamById(final String containerId, final String teamId, final List<String> permissionsToAdd) {
        checkContainer(containerId);
        var added = permissionsToAdd.stream().collect(Collectors.toUnmodifiableSet());
        checkForUnknownPermissions(added);
        // The permission-edit check takes both the added and the removed names; only names are
        // added here, so the removed side is an empty set.
        Set<String> removed = Collections.emptySet();
        Option<Team> original = teamService.securityRepository().findTeamById(containerId, teamId);
        if (original.isDefined()) {
            updateTeamAndFireEvents(
                    containerId,
                    original.get(),
                    () -> permissions.checkEditTeamPermissions(containerId, CollectionConverters.asScala(added).toSeq(), CollectionConverters.asScala(removed).toSeq()),
                    () -> teamService.securityRepository().addPermissionsToTeam(teamId, CollectionConverters.asScala(added).toSet())
            );
        } else {
            throw new NotFoundException(String.format("Team %s not found", teamId));
        }
    }

    /**
     * By-name counterpart of addPermissionsToTeamById, with the same validation of names before
     * the lookup.
     */
    public void addPermissionsToTeamByName(final String containerId, final String teamName, final List<String> permissionsToAdd) {
        checkContainer(containerId);
        var added = permissionsToAdd.stream().collect(Collectors.toUnmodifiableSet());
        checkForUnknownPermissions(added);
        Set<String> removed = Collections.emptySet();
        Option<Team> original = teamService.securityRepository().findTeamByName(containerId, teamName);
        if (original.isDefined()) {
            updateTeamAndFireEvents(
                    containerId,
                    original.get(),
                    () -> permissions.checkEditTeamPermissions(containerId, CollectionConverters.asScala(added).toSeq(), CollectionConverters.asScala(removed).toSeq()),
                    () -> teamService.securityRepository().addPermissionsToTeam(original.get().getId(), CollectionConverters.asScala(added).toSet())
            );
        } else {
            throw new NotFoundException(String.format("Team %s not found", teamName));
        }
    }

    /**
     * Unlike the add methods, the names being removed are not checked against the known
     * permissions; they go as given to both the permission check and the repository.
     */
    public void removePermissionsFromTeamById(final String containerId, final String teamId, final List<String> permissionsToRemove) {
        checkContainer(containerId);
        // The added side of the permission-edit check is empty because this call only removes
        // names.
        Set<String> added = Collections.emptySet();
        Option<Team> original = teamService.securityRepository().findTeamById(containerId, teamId);
        if (original.isDefined()) {
            updateTeamAndFireEvents(
                    containerId,
                    original.get(),
                    () -> permissions.checkEditTeamPermissions(containerId, CollectionConverters.asScala(added).toSeq(), CollectionConverters.asScala(permissionsToRemove).toSeq()),
                    () -> teamService.securityRepository().removePermissionsFromTeam(teamId, CollectionConverters.asScala(permissionsToRemove).toSet())
            );
        } else {
            throw new NotFoundException(String.format("Team %s not found", teamId));
        }
    }

    /**
     * By-name counterpart of removePermissionsFromTeamById, writing through the id of the team
     * found by name.
     */
    public void removePermissionsFromTeamByName(final String containerId, final String teamName, final List<String> permissionsToRemove) {
        checkContainer(containerId);
        Set<String> added = Collections.emptySet();
        Option<Team> original = teamService.securityRepository().findTeamByName(containerId, teamName);
        if (original.isDefined()) {
            updateTeamAndFireEvents(
                    containerId,
                    original.get(),
                    () -> permissions.checkEditTeamPermissions(containerId, CollectionConverters.asScala(added).toSeq(), CollectionConverters.asScala(permissionsToRemove).toSeq()),
                    () -> teamService.securityRepository().removePermissionsFromTeam(original.get().getId(), CollectionConverters.asScala(permissionsToRemove).toSet())
            );
        } else {
            throw new NotFoundException(String.format("Team %s not found", teamName));
        }
    }

    /**
     * The delete permission is checked against the found team before deletion, and the event
     * carries that pre-deletion team, since it cannot be reloaded afterwards.
     */
    public void deleteTeamById(final String containerId, final String teamId) {
        checkContainer(containerId);
        Option<Team> original = teamService.securityRepository().findTeamById(containerId, teamId);
        if (original.isDefined()) {
            permissions.checkDeleteTeam(containerId, original.get());
            teamService.securityRepository().deleteTeam(teamId);
            eventBus.publish(new TeamDeletedEvent(containerId, original.get()));
        } else {
            throw new NotFoundException(String.format("Team %s not found", teamId));
        }
    }

    /**
     * By-name counterpart of deleteTeamById; the id used for deletion comes from the team found by
     * name.
     */
    public void deleteTeamByName(final String containerId, final String teamName) {
        checkContainer(containerId);
        Option<Team> original = teamService.securityRepository().findTeamByName(containerId, teamName);
        if (original.isDefined()) {
            permissions.checkDeleteTeam(containerId, original.get());
            teamService.securityRepository().deleteTeam(original.get().getId());
            eventBus.publish(new TeamDeletedEvent(containerId, original.get()));
        } else {
            throw new NotFoundException(String.format("Team %s not found", teamName));
        }
    }

    /**
     * Shared tail of the single-team update methods: the permission check runs first, so a denied
     * check throws before the action touches the repository. The team is then reloaded by the
     * original's id to compare its stored state after the change.
     */
    private void updateTeamAndFireEvents(String containerId, Team originalTeam, Runnable permissionCheck, Runnable action) {
        permissionCheck.run();
        action.run();
        Team updatedTeam = teamService.securityRepository().getTeam(originalTeam.getId());
        // A TeamUpdatedEvent is published only when the reloaded team differs from the one looked
        // up before the change; the event carries both versions.
        if (!originalTeam.equals(updatedTeam)) {
            eventBus.publish(new TeamUpdatedEvent(containerId, originalTeam, updatedTeam));
        }
    }
}
