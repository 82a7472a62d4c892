package com.torrotro.xlrelease.api.v1;

import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.param.IdParam;
import com.torrotro.xlrelease.repository.PhaseVersion;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

/**
 * The public API of phases. Release, phase and task ids in paths and queries are whole ids
 * ({@code Applications/Folder1/Release1/Phase1}) or their view form ({@code Folder1-Release1-Phase1}).
 */
@Path("/api/v1/phases")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface PhaseApi extends ApiService {

    String PHASE = "{phaseId:.*Phase[^/-]*}";

    @Override
    default String serviceName() {
        return "phaseApi";
    }

    @GET
    @Path(PHASE)
    Phase getPhase(@PathParam("phaseId") @IdParam String phaseId);

    @PUT
    @Path(PHASE)
    Phase updatePhase(@PathParam("phaseId") @IdParam String phaseId, Phase phase);

    Phase updatePhase(Phase phase);

    /** Adds the task to the phase or task group, at the position or last. */
    @POST
    @Path("{containerId:.*(Phase|Task)[^/-]*}/tasks")
    Task addTask(@PathParam("containerId") @IdParam String containerId, Task task, @QueryParam("position") Integer position);

    @GET
    @Path("byTitle")
    List<Phase> searchPhasesByTitle(@QueryParam("phaseTitle") String phaseTitle, @QueryParam("releaseId") @IdParam String releaseId);

    /** The phases whose title contains phaseTitle (all when absent), in the release's order. */
    @GET
    @Path("search")
    List<Phase> searchPhases(@QueryParam("phaseTitle") String phaseTitle, @QueryParam("releaseId") @IdParam String releaseId,
                             @QueryParam("phaseVersion") PhaseVersion phaseVersion);

    /** Adds the phase to the release, at the position or last. */
    @POST
    @Path("{releaseId:.*Release[^/-]*}/phase")
    Phase addPhase(@PathParam("releaseId") @IdParam String releaseId, Phase phase, @QueryParam("position") Integer position);

    @POST
    @Path(PHASE + "/copy")
    Phase copyPhase(@PathParam("phaseId") @IdParam String phaseIdToCopy, @QueryParam("targetPosition") int targetPosition);

    Phase addPhase(String releaseId, Phase phase);

    Phase newPhase();

    Phase newPhase(String title);

    @DELETE
    @Path(PHASE)
    void deletePhase(@PathParam("phaseId") @IdParam String phaseId);
}
