/*
 * Serves the JSON endpoints under /teams that read, replace, delete and batch-update the teams of
 * a release or folder, chosen by the container id in the path. Each handler checks permissions
 * through PermissionChecker before any change. For a release id, writes go to
 * ReleaseActorService.updateTeams. Other ids use TeamService platform storage. The folder-only
 * batch update validates the requests and reduces them to operations. Edit rights are checked
 * against those operations before they are executed.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.exception.RateLimitReachedException;
import com.torrotro.xlrelease.param.IdParam;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.TeamService;
import com.torrotro.xlrelease.service.TeamUpdateOperation;
import com.torrotro.xlrelease.service.TeamUpdateOperations;
import com.torrotro.xlrelease.views.TeamView;
import com.torrotro.xlrelease.views.converters.TeamMemberViewConverter;
import com.torrotro.xlrelease.views.teams.TeamUpdateRequest;
import com.torrotro.xlrelease.views.teams.TeamUpdateRequests;

import io.micrometer.core.annotation.Timed;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import scala.collection.immutable.Seq;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.xlrelease.repository.Ids.isReleaseId;
import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static java.util.Collections.emptyList;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;

@Path("/teams")
@Consumes({APPLICATION_JSON})
@Produces({APPLICATION_JSON})
@Controller
public class TeamResource {
    private final Logger logger = LoggerFactory.getLogger(TeamResource.class);

    private final PermissionChecker permissions;
    private final ReleaseActorService releaseActorService;
    private final TeamService teamService;
    private final TeamMemberViewConverter teamMemberViewConverter;

    @Autowired
    public TeamResource(PermissionChecker permissions,
                        ReleaseActorService releaseActorService,
                        TeamService teamService,
                        TeamMemberViewConverter teamMemberViewConverter) {
        this.permissions = permissions;
        this.releaseActorService = releaseActorService;
        this.teamService = teamService;
        this.teamMemberViewConverter = teamMemberViewConverter;
    }

    @Timed
    @GET
    @Path("{teamContainerId:.*(Release|Folder)[^/-]*}")
    public List<TeamView> getTeams(@PathParam("teamContainerId") @IdParam String teamContainerId) {
        permissions.checkViewTeams(teamContainerId);
        return teamService.getEffectiveTeamViews(teamContainerId, teamMemberViewConverter);
    }

    @Timed
    @DELETE
    @Path("/{teamContainerId:.*(Release|Folder)[^/-]*}")
    public void deleteAllOwnTeams(@PathParam("teamContainerId") @IdParam String teamContainerId) {
        permissions.checkDeleteOwnTeams(teamContainerId);

        if (isReleaseId(teamContainerId)) {
            // A release loses its own teams by being given an empty team list through the actor
            // service; folders have theirs removed from platform storage.
            releaseActorService.updateTeams(teamContainerId, emptyList());
        } else {
            teamService.deleteTeamsFromPlatform(teamContainerId);
        }
    }

    @Timed
    @POST
    @Path("{teamContainerId:.*(Release|Folder)[^/-]*}")
    public List<TeamView> replaceTeams(@PathParam("teamContainerId") @IdParam String teamContainerId, List<TeamView> updatedListOfTeams) {
        // Only view rights are checked here; edit rights are checked later against the converted
        // teams, once the submitted list is known.
        permissions.checkViewTeams(teamContainerId);

        String teamNames = updatedListOfTeams.stream()
            .map(TeamView::getTeamName)
            .collect(joining(",", "[", "]"));

        // An empty list, or one whose names lack an exact "Release Admin", is rejected before
        // conversion or any write; the message lists the submitted names, e.g. "[Viewers,Ops]".
        checkArgument(isReleaseAdminTeamPresent(updatedListOfTeams), "Cannot save teams %s in %s, missing 'Release Admin' team", teamNames, teamContainerId);

        List<Team> submittedTeams = updatedListOfTeams.stream()
            .map(TeamView::toTeam)
            .collect(toList());

        // Compares the submitted teams with the existing ones, so the edit check covers what
        // actually changes, before either storage path runs.
        permissions.checkEditTeamsAgainstExisting(teamContainerId, submittedTeams);

        if (isReleaseId(teamContainerId)) {
            releaseActorService.updateTeams(teamContainerId, submittedTeams);
        } else {
            teamService.saveTeamsToPlatform(teamContainerId, submittedTeams);
        }

        // Returns the stored team views, not the effective views that getTeams builds with the
        // member converter.
        return teamService.getTeamViews(teamContainerId);
    }

    @Timed
    @PUT
    @Path("update/{teamContainerId:.*(Folder)[^/-]*}")
    public Response updateTeamOperations(@PathParam("teamContainerId") @IdParam String teamContainerId, final TeamUpdateRequests updateRequests) {
        permissions.checkViewTeams(teamContainerId);
        Seq<TeamUpdateRequest> requests = updateRequests.requests();
        // Order matters: validate raw requests, reduce them to operations, then check edit rights
        // on those reduced operations before executing.
        TeamUpdateRequest.validate(teamContainerId, requests);
        Seq<TeamUpdateOperation> operations = TeamUpdateOperations.reduce(requests);
        permissions.checkEditTeams(teamContainerId, operations);

        try {
            teamService.executeTeamUpdateOperations(operations);
            return Response.ok().build();
        } catch (RateLimitReachedException e) {
            throw e;
        } catch (Exception e) {
            throw new DeployitException(e, "Unable to execute team update operations");
        }
    }

    private boolean isReleaseAdminTeamPresent(List<TeamView> teamViewList) {
        // The match is exact and case-sensitive, so "release admin" does not count.
        return teamViewList.stream().anyMatch(team -> "Release Admin".equals(team.getTeamName()));
    }
}
