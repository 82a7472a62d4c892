/*
 * Creates, updates, deletes, saves and looks up the teams of releases and other containers through
 * TeamRepository, and publishes team events on XLReleaseEventBus. The release-level changes check
 * that the release can be updated and is not inside a folder, then edit the release's in-memory
 * team list. They persist it with saveTeamsToPlatform with publishing switched off and then
 * publish their own events, ending with TeamsUpdatedEvent. Bulk saves compare the stored teams
 * with the saved result to build created, deleted and updated events. Lookups return either
 * effective teams, found through the effective secured CI and optionally cached, or stored teams
 * read from the container's own secured CI; archived releases are read from ArchivingService.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.engine.api.security.Role;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.xlrelease.api.internal.DecoratorsCache;
import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.events.PermissionsUpdatedEvent;
import com.torrotro.xlrelease.domain.events.TeamCreatedEvent;
import com.torrotro.xlrelease.domain.events.TeamDeletedEvent;
import com.torrotro.xlrelease.domain.events.TeamUpdatedEvent;
import com.torrotro.xlrelease.domain.events.TeamsUpdatedEvent;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.domain.folder.Folder;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.initialize.TutorialsFolderInitializer;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.SecurityRepository;
import com.torrotro.xlrelease.repository.TeamRepository;
import com.torrotro.xlrelease.security.SecuredCi;
import com.torrotro.xlrelease.utils.Diff;
import com.torrotro.xlrelease.views.TeamView;
import com.torrotro.xlrelease.views.converters.TeamMemberViewConverter;

import io.micrometer.core.annotation.Timed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import scala.Tuple2;
import scala.jdk.javaapi.CollectionConverters;
import scala.jdk.javaapi.StreamConverters;

import static com.google.common.base.Preconditions.checkArgument;

@Service
@IsTransactional
public class TeamService implements TeamOperationsService {

    /**
     * Parent path under which generated global role ids are created; see
     * generateIdIfNecessary(Role).
     */
    public static final String GLOBAL_ROLES_ROOT = Metadata.ConfigurationItemRoot.CONFIGURATION.getRootNodeName() + "/security/global";
    /**
     * Prefix of the first cache level, which maps a container id to its effective secured CI.
     */
    public static final String CACHE_KEY_SECURED_CI_FOR_CONTAINER_ID = "securedCiForContainerId:";
    /**
     * Prefix of the second cache level, which maps a secured CI's id and security uid to its team
     * list, so containers that resolve to the same secured CI share one entry.
     */
    public static final String CACHE_KEY_TEAMS_FOR_SECURED_CI = "teamsForSecuredCi:";

    private final TeamRepository teamRepository;
    private final ReleaseRepository releaseRepository;
    private final SecuredCis securedCis;
    private final XLReleaseEventBus eventBus;
    private final CiIdService ciIdService;
    private final SecurityRepository securityRepository;
    /**
     * Source of teams for releases that exist only in the archive, as detected by
     * isArchivedRelease.
     */
    public final ArchivingService archivingService;
    private final TeamLimitEnforcer teamLimitEnforcer;

    @Autowired
    public TeamService(TeamRepository teamRepository, ReleaseRepository releaseRepository, ArchivingService archivingService, SecuredCis securedCis, XLReleaseEventBus eventBus, CiIdService ciIdService, SecurityRepository securityRepository, TeamLimitEnforcer teamLimitEnforcer) {
        this.teamRepository = teamRepository;
        this.releaseRepository = releaseRepository;
        this.archivingService = archivingService;
        this.securedCis = securedCis;
        this.eventBus = eventBus;
        this.ciIdService = ciIdService;
        this.securityRepository = securityRepository;
        this.teamLimitEnforcer = teamLimitEnforcer;
    }

    @Timed
    public Team addTeam(Release release, Team team) {
        // Both guards run before an id is generated or anything is written, so a rejected call
        // leaves the team and the repository untouched.
        checkArgument(release.isUpdatable(), "Can't add team to release '%s' because it is %s", release.getTitle(), release.getStatus());
        checkArgument(!Ids.isInFolder(release.getId()), "Can't add team to release '%s' because it is inside a folder", release.getTitle());

        generateIdIfNecessary(release.getId(), team);

        // The team is created in the repository first, and the returned instance is then appended
        // to the in-memory release so callers see it without reloading.
        Team addedTeam = teamRepository.create(release.getId(), team);
        release.addTeam(addedTeam);
        eventBus.publish(TeamCreatedEvent.apply(release, addedTeam));
        eventBus.publish(TeamsUpdatedEvent.apply(release.getId()));

        return addedTeam;
    }

    @Timed
    public Team addTeam(String containerId, Team team) {
        // Unlike the release overload, this one does no status or folder check; any container id
        // is accepted as given.
        generateIdIfNecessary(containerId, team);

        Team addedTeam = teamRepository.create(containerId, team);
        eventBus.publish(TeamCreatedEvent.apply(containerId, addedTeam));
        eventBus.publish(TeamsUpdatedEvent.apply(containerId));

        return addedTeam;
    }

    @Timed
    public Team updateTeam(String teamId, Team newTeam) {
        // The release is found from the team's own id, so teamId must be nested under a release
        // id.
        String releaseId = Ids.releaseIdFrom(teamId);

        Release release = releaseRepository.findById(releaseId);
        checkArgument(release.isUpdatable(), "Can't update team on release '%s' because it is %s", release.getTitle(), release.getStatus());
        checkArgument(!Ids.isInFolder(releaseId), "Can't update team on release '%s' because it is inside a folder", release.getTitle());

        // Replaces the release's teams with the persisted ones, so getTeamWithId sees stored state
        // rather than whatever the caller loaded.
        decorateWithStoredTeams(release);
        Team team = release.getTeamWithId(teamId);

        // A system team may change members and permissions, but its name must stay the same.
        if (team.isSystemTeam()) {
            checkArgument(newTeam.getTeamName().equals(team.getTeamName()), "Cannot rename a system release");
        }

        release.updateTeam(newTeam);
        // Passing false stops the save from building and publishing diff events, which would
        // otherwise duplicate the two events published below.
        saveTeamsToPlatform(release, false);
        eventBus.publish(TeamUpdatedEvent.apply(release, team, newTeam));
        eventBus.publish(TeamsUpdatedEvent.apply(release.getId()));

        return team;
    }

    @Timed
    public List<Team> updateTeams(String releaseId, final List<Team> updatedTeams) {
        Release release = releaseRepository.findById(releaseId);
        checkArgument(release.isUpdatable(), "Can't update teams on release '%s' because it is %s", release.getTitle(), release.getStatus());
        checkArgument(!Ids.isInFolder(release.getId()), "Can't update teams on release '%s' because it is inside a folder", release.getTitle());

        decorateWithStoredTeams(release);

        List<Team> currentTeams = release.getTeams();
        // Snapshot taken before any change, compared below to decide whether a
        // PermissionsUpdatedEvent is needed.
        Map<String, Set<String>> currentPermissions = getTeamsPermissions(currentTeams);

        Set<String> updatedTeamIds = updatedTeams.stream().map(Team::getId).collect(Collectors.toSet());
        Set<String> currentTeamIds = currentTeams.stream().map(Team::getId).collect(Collectors.toSet());

        Set<Team> toDelete = currentTeams.stream().filter(team -> !updatedTeamIds.contains(team.getId())).collect(Collectors.toSet());
        Set<Team> toUpdate = updatedTeams.stream().filter(team -> currentTeamIds.contains(team.getId())).collect(Collectors.toSet());
        Set<Team> toCreate = updatedTeams.stream().filter(team -> !currentTeamIds.contains(team.getId())).collect(Collectors.toSet());

        List<XLReleaseEvent> teamEvents = new ArrayList<>();

        toDelete.forEach(team -> {
            release.deleteTeam(team.getId());
            teamEvents.add(TeamDeletedEvent.apply(release, team));
        });

        toUpdate.forEach(team -> {
            Team currentTeam = release.getTeamWithId(team.getId());
            // The clone keeps the pre-update state, because updateTeam may change the object that
            // currentTeam points to.
            Team original = CiCloneHelper.cloneCi(currentTeam);

            release.updateTeam(team);

            // An unchanged team gets no TeamUpdatedEvent.
            if (!original.equals(team)) {
                teamEvents.add(TeamUpdatedEvent.apply(release, original, team));
            }
        });

        toCreate.forEach(team -> {
            release.addTeam(team);
            teamEvents.add(TeamCreatedEvent.apply(release, team));
        });

        // Team names are the keys, so a rename alone also counts as a permissions change.
        Map<String, Set<String>> newPermissions = getTeamsPermissions(release.getTeams());
        if (!newPermissions.equals(currentPermissions)) {
            teamEvents.add(new PermissionsUpdatedEvent(release.getTeams()));
        }

        // Events are held until the save has run, and this save builds none of its own.
        saveTeamsToPlatform(release, false);
        teamEvents.forEach(eventBus::publish);

        // TeamsUpdatedEvent is sent only when at least one team event was queued.
        if (!teamEvents.isEmpty()) {
            eventBus.publish(TeamsUpdatedEvent.apply(releaseId));
        }

        return release.getTeams();
    }

    @Timed
    public void deleteTeam(Release release, String teamId) {
        checkArgument(release.isUpdatable(), "Can't delete team from release '%s' because it is %s", release.getTitle(), release.getStatus());
        checkArgument(!Ids.isInFolder(release.getId()), "Can't delete team from release '%s' because it is inside a folder", release.getTitle());

        // Looked up before deletion so the TeamDeletedEvent can carry the removed team.
        Team team = release.getTeamWithId(teamId);
        release.deleteTeam(teamId);
        saveTeamsToPlatform(release, false);
        eventBus.publish(TeamDeletedEvent.apply(release, team));
        eventBus.publish(TeamsUpdatedEvent.apply(release.getId()));
    }

    @Timed
    public void deleteTeam(String containerId, String teamId) {
        // The id is checked against the container's effective teams; if it is absent,
        // IllegalStateException is thrown before the repository is touched.
        List<Team> teams = getEffectiveTeams(containerId);
        Team toDelete = teams.stream()
            .filter(team -> team.getId().equals(teamId))
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("Container " + containerId + " doesn't contain team with id " + teamId));

        teamRepository.delete(teamId);
        eventBus.publish(TeamDeletedEvent.apply(containerId, toDelete));
        eventBus.publish(TeamsUpdatedEvent.apply(containerId));
    }

    /**
     * Public overloads publish the diff events; the private ones let release-level methods turn
     * them off.
     */
    public List<Team> saveTeamsToPlatform(Release release) {
        return saveTeamsToPlatform(release, true);
    }

    private List<Team> saveTeamsToPlatform(Release release, boolean publishEvent) {
        return saveTeamsToPlatform(release.getId(), release.getTeams(), publishEvent);
    }

    public List<Team> saveTeamsToPlatform(String containerId, List<Team> teams) {
        return saveTeamsToPlatform(containerId, teams, true);
    }

    private List<Team> saveTeamsToPlatform(String containerId, List<Team> teams, boolean publishEvents) {
        // The publish flag is also passed as buildEvents, so when nothing will be published the
        // events are not built at all, and the stored teams are not read.
        Tuple2<List<Team>, List<XLReleaseEvent>> result = saveTeamsToPlatformWithoutPublishing(containerId, teams, publishEvents);
        if (publishEvents) {
            result._2.forEach(eventBus::publish);
        }
        return result._1;
    }

    public Tuple2<List<Team>, List<XLReleaseEvent>> saveTeamsToPlatformWithoutPublishing(String containerId, List<Team> teams, boolean buildEvents) {
        // Each team that already has an id must sit directly under containerId; teams whose id is
        // still null pass and get one below.
        Optional<Team> invalidTeam = teams.stream()
            .filter(team -> !Ids.isNullId(team.getId()) && (!containerId.equals(Ids.getParentId(team.getId()))))
            .findFirst();
        checkArgument(invalidTeam.isEmpty(), "Cannot save team '%s' as it does not belong to '%s'", invalidTeam, containerId);

        teams.forEach(team -> {
            // Names are trimmed before saving, so " Ops " is stored as "Ops".
            if (team.getTeamName() != null) {
                team.setTeamName(team.getTeamName().trim());
            }
            generateIdIfNecessary(containerId, team);
        });
        // Read before the repository save, so the diff compares the state before the save with the
        // state after it.
        List<Team> originalTeams = buildEvents ? getStoredTeams(containerId) : null;
        List<Team> newTeams = teamRepository.saveTeamsToPlatform(containerId, teams);

        List<XLReleaseEvent> events = new ArrayList<>();
        if (buildEvents) {
            // Teams are matched by id. An id found only in the old list gives a deleted event, an
            // id found only in the new list gives a created event, and an id found in both gives
            // an updated event only when the two teams differ by equals.
            Diff<String, Team> differences = Diff.applyWithKeyMapping(
                originalTeams,
                newTeams,
                Team::getId
            );

            CollectionConverters.asJava(differences.deletedValues()).forEach(t -> events.add(TeamDeletedEvent.apply(containerId, t)));
            CollectionConverters.asJava(differences.newValues()).forEach(t -> events.add(TeamCreatedEvent.apply(containerId, t)));
            StreamConverters.asJavaSeqStream(differences.updatedPairs())
                .filter(this::areTeamsDifferent)
                .forEach(teamTuple2 -> events.add(TeamUpdatedEvent.apply(containerId, teamTuple2._1, teamTuple2._2)));

            // Added whenever events are built, even if the diff found no change.
            events.add(TeamsUpdatedEvent.apply(containerId));
        }

        return new Tuple2<>(newTeams, events);
    }

    /**
     * Relies on Team.equals to decide whether a matched pair counts as an update.
     */
    private boolean areTeamsDifferent(Tuple2<Team, Team> updatedPair) {
        Team before = updatedPair._1;
        Team after = updatedPair._2;
        return !before.equals(after);
    }

    public void deleteTeamsFromPlatform(String containerId) {
        // Collected before the bulk delete so each removed team can be sent in its own
        // TeamDeletedEvent.
        List<Team> teamsToDelete = getEffectiveTeams(containerId);
        teamRepository.deleteTeamsFromPlatform(containerId);
        teamsToDelete.forEach(team -> eventBus.publish(TeamDeletedEvent.apply(containerId, team)));
        eventBus.publish(TeamsUpdatedEvent.apply(containerId));
    }

    public Optional<Team> findTeamByName(String containerId, String teamName) {
        // Exact name match; yields the first match in the order returned by getEffectiveTeams, or
        // empty.
        return findTeamsByNames(containerId, Collections.singletonList(teamName)).findFirst();
    }

    public Stream<Team> findTeamsByNames(String containerId, Collection<String> teamNames, DecoratorsCache cache) {
        // The stream is lazy, and names are compared with contains on the given collection, so
        // case and whitespace must match exactly.
        return getEffectiveTeams(containerId, cache).stream().filter(team -> teamNames.contains(team.getTeamName()));
    }

    public Stream<Team> findTeamsByNames(String containerId, Collection<String> teamNames) {
        return getEffectiveTeams(containerId).stream().filter(team -> teamNames.contains(team.getTeamName()));
    }

    public void decorateWithEffectiveTeams(Release release) {
        decorateWithEffectiveTeams(release, DecoratorsCache.NO_CACHE());
        release.setTeams(getEffectiveTeams(release));
    }

    public void decorateWithEffectiveTeams(Release release, DecoratorsCache cache) {
        release.setTeams(getEffectiveTeams(release, cache));
    }

    public List<Team> getEffectiveTeams(Release release) {
        return getEffectiveTeams(release, DecoratorsCache.NO_CACHE());
    }

    /**
     * An archived release keeps the teams embedded in it; only live releases resolve through the
     * secured CI.
     */
    public List<Team> getEffectiveTeams(Release release, DecoratorsCache cache) {
        if (release.isArchived()) {
            return release.getTeams();
        }
        return getEffectiveTeamsForContainerId(release.getId(), cache);
    }

    private List<Team> getEffectiveTeamsForContainerId(final String containerId, final DecoratorsCache cache) {
        // A null container id uses an empty key suffix. The cast assumes the cache holds only
        // SecuredCi values under this prefix.
        SecuredCi securedCi = (SecuredCi) cache.getDecoratorCache(CACHE_KEY_SECURED_CI_FOR_CONTAINER_ID + (containerId == null ? "" : containerId))
            .computeIfAbsent(() -> securedCis.getEffectiveSecuredCi(containerId));
        // The secured CI's id and security uid form the second key, so two containers with the
        // same effective secured CI reuse one team list.
        return (List<Team>) cache.getDecoratorCache(CACHE_KEY_TEAMS_FOR_SECURED_CI + (securedCi == null ? "" : securedCi.getId() + ":" + securedCi.getSecurityUid())).computeIfAbsent(() -> teamRepository.getTeams(securedCi));
    }

    public List<Team> getEffectiveTeams(Folder folder) {
        // A folder that is its own secured CI reads its teams directly; otherwise the effective secured CI is resolved
        return teamRepository.getTeams(
            folder.get$internalId() != null && folder.get$internalId().equals(folder.get$securedCi())
                ? new SecuredCi(folder.getId(), folder.get$internalId().intValue())
                : securedCis.getEffectiveSecuredCi(folder.getId())
        );
    }

    public List<Team> getEffectiveTeams(String containerId) {
        return getEffectiveTeams(containerId, DecoratorsCache.NO_CACHE());
    }

    public List<Team> getEffectiveTeams(String containerId, DecoratorsCache cache) {
        // Archived releases are answered from the archive before any secured CI lookup.
        if (isArchivedRelease(containerId)) {
            return archivingService.getRelease(containerId).getTeams();
        }
        return getEffectiveTeamsForContainerId(containerId, cache);
    }

    public List<TeamView> getEffectiveTeamViews(String containerId, TeamMemberViewConverter teamMemberViewConverter) {
        if (isArchivedRelease(containerId)) {
            List<Team> teams = archivingService.getRelease(containerId).getTeams();
            // For archived releases the views are built here and sorted by team name; live
            // containers go to getTeamViews.
            return teams.stream()
                .map(team -> new TeamView(team, teamMemberViewConverter))
                .sorted(Comparator.comparing(TeamView::getTeamName))
                .toList();
        }
        return getTeamViews(containerId);
    }

    public void decorateWithStoredTeams(Release release) {
        release.setTeams(getStoredTeams(release));
    }

    /**
     * Stored teams are only those held on the release's own secured CI, without any inherited from
     * a parent.
     */
    public List<Team> getStoredTeams(Release release) {
        if (release.isArchived()) {
            return release.getTeams();
        }

        // Releases inside a regular folder have no teams of their own
        if (release.getId() != null) {
            String parentId = Ids.getParentId(release.getId());
            // Only releases whose parent is null, a root or the samples-and-tutorials folder read
            // their own secured CI; for a release under any other parent an empty list is
            // returned.
            if (!(parentId == null || Ids.isRoot(parentId) || parentId.equals(TutorialsFolderInitializer.SAMPLES_AND_TUTORIALS_FOLDER_ID()))) {
                return Collections.emptyList();
            }
        }

        return teamRepository.getTeams(securedCis.getSecuredCi(release.getId()));
    }

    public List<Team> getStoredTeams(String containerId) {
        if (isArchivedRelease(containerId)) {
            return archivingService.getRelease(containerId).getTeams();
        }
        // Unlike the release overload, no parent-folder check is made here.
        return teamRepository.getTeams(securedCis.getSecuredCi(containerId));
    }

    private Map<String, Set<String>> getTeamsPermissions(Collection<Team> teams) {
        // Maps each team name to a copy of its permission set. Two teams with the same name make
        // Collectors.toMap throw IllegalStateException.
        return teams.stream().collect(Collectors.toMap(Team::getTeamName, team -> new HashSet<>(team.getPermissions())));
    }

    public boolean isArchivedRelease(String containerId) {
        // True only for a release id that is missing from the active repository but present in the
        // archive; the id-format check runs first and skips both lookups for other containers.
        return Ids.isReleaseId(containerId) && !releaseRepository.exists(containerId) && archivingService.exists(containerId);
    }

    public void generateIdIfNecessary(String containerId, Team team) {
        // An existing id is kept; only a null-like id gets a new unique id scoped to the
        // container.
        if (Ids.isNullId(team.getId())) {
            team.setId(ciIdService.getUniqueId(Type.valueOf(Team.class), containerId));
        }
    }

    public void generateIdIfNecessary(Role role) {
        // A null role is ignored. A role whose id is null-like or the literal "-1" gets a new id.
        if (role != null && (Ids.isNullId(role.getId()) || "-1".equals(role.getId()))) {
            // Only the name part of the generated id under GLOBAL_ROLES_ROOT is kept as the role
            // id.
            role.setId(Ids.getName(ciIdService.getUniqueId("Role", GLOBAL_ROLES_ROOT)));
        }
    }

    /**
     * These accessors hand this service's dependencies to the TeamOperationsService interface.
     */
    @Override
    public TeamRepository teamRepository() {
        return teamRepository;
    }

    @Override
    public CiIdService ciIdService() {
        return ciIdService;
    }

    @Override
    public SecurityRepository securityRepository() {
        return securityRepository;
    }

    @Override
    public SecuredCis securedCis() {
        return securedCis;
    }

    @Override
    public XLReleaseEventBus eventBus() {
        return eventBus;
    }

    @Override
    public TeamLimitEnforcer teamLimitEnforcer() {
        return teamLimitEnforcer;
    }
}
