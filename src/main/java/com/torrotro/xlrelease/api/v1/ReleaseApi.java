/*
 * Declares the JAX-RS resource for releases under /api/v1/releases. Methods with an HTTP
 * annotation become endpoints that read and write JSON unless they set their own media type; the
 * plain overloads have no HTTP annotation and serve only direct callers. Path variables are
 * matched by regular expressions built from RELEASE and VARIABLE, so one id can span several path
 * segments yet must stop at its last part. Release ids select the lifecycle actions and the
 * variable and team sub-routes, while variable ids address a variable directly, without its
 * release in the path.
 */
package com.torrotro.xlrelease.api.v1;

import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.v1.forms.AbortRelease;
import com.torrotro.xlrelease.api.v1.forms.ReleasesFilters;
import com.torrotro.xlrelease.api.v1.forms.VariableOrValue;
import com.torrotro.xlrelease.api.v1.views.BasicReleaseView;
import com.torrotro.xlrelease.api.v1.views.TeamView;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.param.IdParam;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.search.ReleaseCountResults;
import com.torrotro.xlrelease.search.ReleaseFullSearchResult;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The public API of releases. Release, variable and attachment ids in paths are whole ids
 * ({@code Applications/Folder1/Release1}) or their view form ({@code Folder1-Release1}).
 */
@Path("/api/v1/releases")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface ReleaseApi extends ApiService {

    /**
     * Matches any text ending in Release plus a tail free of slash and hyphen:
     * Applications/Folder1/Release1 and Folder1-Release1 match, while Folder1-Release1-Phase1
     * fails because its tail 1-Phase1 holds a hyphen, so deeper ids never reach release routes.
     */
    String RELEASE = "{releaseId:.*Release[^/-]*}";
    /**
     * Same shape keyed on Variable and case-sensitive: Applications/Folder1/Release1/Variable1
     * matches, while the lowercase segment of RELEASE + "/variables" does not, which keeps the two
     * route families apart.
     */
    String VARIABLE = "{variableId:.*Variable[^/-]*}";

    /**
     * Fixed name this interface reports through the ApiService contract; each API interface here
     * returns its own.
     */
    @Override
    default String serviceName() {
        return "releaseApi";
    }

    /**
     * Overrides the class-level JSON type with the wildcard, so the content type is whatever the
     * returned Response carries.
     */
    @GET
    @Path("attachments/{attachmentId:.*Attachment[^/-]*}")
    @Produces(MediaType.WILDCARD)
    Response downloadAttachment(@PathParam("attachmentId") @IdParam String attachmentId);

    /**
     * Raw bytes of the attachment for direct callers; the signature lets reading the content fail
     * with IOException.
     */
    byte[] getAttachment(String attachmentId) throws IOException;

    @POST
    @Path("count")
    ReleaseCountResults countReleases(ReleasesFilters releasesFilters);

    /** At most 100 releases a page; pageIsOffset: page is the number of releases to skip. */
    @POST
    @Path("search")
    List<Release> searchReleases(ReleasesFilters releasesFilters, @QueryParam("page") @DefaultValue("0") Long page,
                                 @QueryParam("resultsPerPage") @DefaultValue("100") Long resultsPerPage,
                                 @QueryParam("pageIsOffset") @DefaultValue("false") Boolean pageIsOffset);

    /**
     * This overload and the next have no HTTP annotation and are no endpoints; the query defaults
     * above (page 0, 100 per page, pageIsOffset false) apply only to HTTP calls.
     */
    List<Release> searchReleases(ReleasesFilters releasesFilters, Long page, Long resultsPerPage);

    List<Release> searchReleases(ReleasesFilters releasesFilters);

    /**
     * Page and resultsPerPage have no default value here, so an absent query parameter arrives as
     * null rather than 0 or 100.
     */
    @POST
    @Path("search/overview")
    List<BasicReleaseView> searchReleasesOverview(ReleasesFilters releasesFilters, @QueryParam("page") Long page,
                                                  @QueryParam("resultsPerPage") Long resultsPerPage);

    /** Pages the active and the archived releases apart; the archive paging defaults to the other one. */
    @POST
    @Path("search/full")
    ReleaseFullSearchResult fullSearchReleases(@QueryParam("page") Long page, @QueryParam("archivePage") Long archivePage,
                                               @QueryParam("resultsPerPage") Long resultsPerPage,
                                               @QueryParam("archiveResultsPerPage") Long archiveResultsPerPage, ReleasesFilters releasesFilters);

    /**
     * Depth is not a query parameter anywhere in this interface, so only direct callers can pass
     * it.
     */
    List<Release> getReleases(Long page, Long resultsPerPage, Integer depth);

    /** The planned and active releases by start date, at most 100 a page. */
    @GET
    List<Release> getReleases(@QueryParam("page") @DefaultValue("0") Long page, @QueryParam("resultsPerPage") @DefaultValue("100") Long resultsPerPage);

    List<Release> getReleases();

    /**
     * withRoleIds is a primitive boolean, so an absent query parameter yields false.
     */
    @GET
    @Path(RELEASE)
    Release getRelease(@PathParam("releaseId") @IdParam String releaseId, @QueryParam("withRoleIds") boolean withRoleIds);

    Release getRelease(String releaseId);

    @GET
    @Path(RELEASE + "/archived")
    Release getArchivedRelease(@PathParam("releaseId") @IdParam String releaseId, @QueryParam("withRoleIds") boolean withRoleIds);

    Release getArchivedRelease(String releaseId);

    @GET
    @Path(RELEASE + "/active-tasks")
    List<Task> getActiveTasks(@PathParam("releaseId") @IdParam String releaseId);

    /**
     * Each action route adds a literal segment after RELEASE; since the id's tail may hold no
     * slash, /start cannot be absorbed into the id.
     */
    @POST
    @Path(RELEASE + "/start")
    Release start(@PathParam("releaseId") @IdParam String releaseId);

    @PUT
    @Path(RELEASE)
    Release updateRelease(@PathParam("releaseId") @IdParam String releaseId, Release release);

    Release updateRelease(Release release);

    @DELETE
    @Path(RELEASE)
    void delete(@PathParam("releaseId") @IdParam String releaseId);

    @POST
    @Path(RELEASE + "/archive")
    void archive(@PathParam("releaseId") @IdParam String releaseId);

    /**
     * Reads the abort comment from an AbortRelease body; the overload below takes it as a plain
     * string for direct callers.
     */
    @POST
    @Path(RELEASE + "/abort")
    Release abort(@PathParam("releaseId") @IdParam String releaseId, AbortRelease abortRelease);

    Release abort(String releaseId, String abortComment);

    @GET
    @Path("byTitle")
    List<Release> searchReleasesByTitle(@QueryParam("releaseTitle") String releaseTitle);

    @GET
    @Path(RELEASE + "/variables")
    List<Variable> getVariables(@PathParam("releaseId") @IdParam String releaseId);

    /** The values of the global, folder and release variables the release sees, by key. */
    @GET
    @Path(RELEASE + "/variableValues")
    Map<String, String> getVariableValues(@PathParam("releaseId") @IdParam String releaseId);

    /**
     * Addressed by variable id alone; TemplateApi declares the same VARIABLE routes.
     */
    @GET
    @Path(VARIABLE)
    Variable getVariable(@PathParam("variableId") @IdParam String variableId);

    /**
     * folderId is optional and arrives as null when the query parameter is absent.
     */
    @GET
    @Path(VARIABLE + "/possibleValues")
    Collection<Object> getVariablePossibleValues(@PathParam("variableId") @IdParam String variableId, @QueryParam("folderId") @IdParam String folderId);

    @GET
    @Path(VARIABLE + "/used")
    Boolean isVariableUsed(@PathParam("variableId") @IdParam String variableId);

    /** Puts the variable or value in the places that use the variable. */
    @POST
    @Path(VARIABLE + "/replace")
    void replaceVariable(@PathParam("variableId") @IdParam String variableId, VariableOrValue variableOrValue);

    @DELETE
    @Path(VARIABLE)
    void deleteVariable(@PathParam("variableId") @IdParam String variableId);

    /**
     * The body type is the forms Variable, written out in full because the imported domain
     * Variable holds the simple name; the result is the domain type.
     */
    @POST
    @Path(RELEASE + "/variables")
    Variable createVariable(@PathParam("releaseId") @IdParam String releaseId, com.torrotro.xlrelease.api.v1.forms.Variable variable);

    @PUT
    @Path(RELEASE + "/variables")
    List<Variable> updateVariables(@PathParam("releaseId") @IdParam String releaseId, List<Variable> variables);

    @PUT
    @Path(VARIABLE)
    Variable updateVariable(@PathParam("variableId") @IdParam String variableId, Variable variable);

    Variable updateVariable(Variable variable);

    /**
     * The literal segment permissions has no Release text, so it never matches the RELEASE
     * template.
     */
    @GET
    @Path("permissions")
    List<String> getPermissions();

    @GET
    @Path(RELEASE + "/teams")
    List<TeamView> getTeams(@PathParam("releaseId") @IdParam String releaseId);

    /** Replaces the teams of the release. */
    @POST
    @Path(RELEASE + "/teams")
    List<TeamView> setTeams(@PathParam("releaseId") @IdParam String releaseId, List<TeamView> teams);

    @POST
    @Path(RELEASE + "/resume")
    Release resume(@PathParam("releaseId") @IdParam String releaseId);

    /** Restarts the release from the task of the phase; resumeRelease: run it again at once. */
    @POST
    @Path(RELEASE + "/restart")
    Release restartPhases(@PathParam("releaseId") @IdParam String releaseId, @QueryParam("fromPhaseId") @IdParam String phaseId,
                          @QueryParam("fromTaskId") @IdParam String taskId, @QueryParam("phaseVersion") PhaseVersion phaseVersion,
                          @QueryParam("resume") boolean resumeRelease);

    /**
     * The restartPhase overloads take the release, phase and task as domain objects rather than
     * ids and add the phase version and resume flag step by step; none has an HTTP annotation, so
     * restartPhases is the only restart endpoint.
     */
    Release restartPhase(Release release);

    Release restartPhase(Release release, boolean resumeRelease);

    Release restartPhase(Release release, Phase phase);

    Release restartPhase(Release release, Phase phase, PhaseVersion phaseVersion);

    Release restartPhase(Release release, Phase phase, Task task);

    Release restartPhase(Release release, Phase phase, Task task, PhaseVersion phaseVersion);

    Release restartPhase(Release release, Phase phase, Task task, PhaseVersion phaseVersion, boolean resumeRelease);
}
