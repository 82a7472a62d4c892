/*
 * Declares the JSON REST and script API for folders under /api/v1/folders, which scripts reach as
 * 'folderApi'. Methods with an HTTP annotation are endpoints; the others are shorter overloads for
 * scripts, one with its defaults supplied here. Sub-resources hang off the FOLDER template by
 * suffix. Team and variable ids nest inside the folder path, so one request carries both ids.
 */
package com.torrotro.xlrelease.api.v1;

import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.v1.forms.CreateTeam;
import com.torrotro.xlrelease.api.v1.forms.ReleasesFilters;
import com.torrotro.xlrelease.api.v1.views.TeamView;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.folder.Folder;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.param.IdParam;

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

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The folders: their sub-folders, templates, releases, teams and variables. Folder ids in paths are
 * whole ids ({@code Applications/Folder1}, the root {@code Applications}) or their view form
 * ({@code Folder1-Folder2}).
 */
@Path("/api/v1/folders")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface FolderApi extends ApiService {

    /**
     * Either the literal root 'Applications' or any id whose part after the last 'Folder' has no
     * '/' or '-'. So 'Applications/Folder1/Folder2' and 'Folder1-Folder2' both match, while
     * suffixes like '/list' or '/teams' stay outside the captured id.
     */
    String FOLDER = "{folderId:(Applications|.*Folder[^/-]*)}";
    /**
     * Both carry their own leading segment and are appended straight to FOLDER. 'teams/byName' and
     * 'teams/create' are never read as a team id, because those segments lack the word Team.
     */
    String TEAM = "/teams/{teamId:.*Team[^/-]*}";
    String VARIABLE = "/variables/{variableId:.*Variable[^/-]*}";

    @Override
    default String serviceName() {
        return "folderApi";
    }

    /**
     * Paging, depth and decorateWithPermissions are boxed, so each one left out of the query
     * arrives as null rather than a default.
     */
    @GET
    @Path("list")
    List<Folder> listRoot(@QueryParam("page") Long page, @QueryParam("resultPerPage") Long resultPerPage,
                          @QueryParam("depth") Integer depth, @QueryParam("decorateWithPermissions") Boolean decorateWithPermissions);

    /**
     * Lists the children of the given parent, with the same boxed paging and depth parameters as
     * listRoot.
     */
    @GET
    @Path(FOLDER + "/list")
    List<Folder> list(@PathParam("folderId") @IdParam String parentId, @QueryParam("page") Long page,
                      @QueryParam("resultPerPage") Long resultPerPage, @QueryParam("depth") Integer depth,
                      @QueryParam("decorateWithPermissions") Boolean decorateWithPermissions);

    /** The folder with the path of titles ({@code Samples/Tutorials}). */
    @GET
    @Path("find")
    Folder find(@QueryParam("path") String path, @QueryParam("depth") Integer depth);

    @GET
    @Path(FOLDER)
    Folder getFolder(@PathParam("folderId") @IdParam String folderId, @QueryParam("depth") Integer depth);

    /**
     * Script-only overload without depth.
     */
    Folder getFolder(String folderId);

    /**
     * Script-only overloads by kind, with or without depth; neither takes title or tags.
     */
    List<Release> getTemplates(String folderId, String kind, Long page, Long resultPerPage, Integer depth);

    List<Release> getTemplates(String folderId, String kind, Long page, Long resultPerPage);

    /**
     * Each repeated 'tags' query parameter adds one entry, as in ?tags=a&tags=b.
     */
    @GET
    @Path(FOLDER + "/templates")
    List<Release> getTemplates(@PathParam("folderId") @IdParam String folderId, @QueryParam("title") String title,
                               @QueryParam("tags") List<String> tags, @QueryParam("kind") String kind,
                               @QueryParam("page") Long page, @QueryParam("resultPerPage") Long resultPerPage);

    List<Release> getTemplates(String folderId);

    /**
     * Passes null for title, tags and kind to the six-argument endpoint form, keeping only the
     * folder and paging.
     */
    default List<Release> getTemplates(String folderId, Long page, Long resultPerPage) {
        return getTemplates(folderId, null, null, null, page, resultPerPage);
    }

    /**
     * Script-only overloads, one adding depth and one without paging.
     */
    List<Release> searchReleases(String folderId, Long page, Long resultPerPage, Integer depth, ReleasesFilters releasesFilters);

    /** The releases of the folder that pass the filters (none: all). */
    @POST
    @Path(FOLDER + "/releases")
    List<Release> searchReleases(@PathParam("folderId") @IdParam String folderId, @QueryParam("page") Long page,
                                 @QueryParam("resultPerPage") Long resultPerPage, ReleasesFilters releasesFilters);

    List<Release> searchReleases(String folderId, ReleasesFilters releasesFilters);

    /** Moves the template into the folder; mergeTeams adds the template's teams to the folder's. */
    @POST
    @Path(FOLDER + "/templates/{templateId:.*Release[^/-]*}")
    void moveTemplate(@PathParam("folderId") @IdParam String folderId, @PathParam("templateId") @IdParam String templateId,
                      @QueryParam("mergeTeams") Boolean mergeTeams);

    /**
     * Script-only, without mergeTeams.
     */
    void moveTemplate(String folderId, String templateId);

    /** Creates the folder below the parent folder. */
    @POST
    @Path(FOLDER)
    Folder addFolder(@PathParam("folderId") @IdParam String parentId, Folder folder);

    @DELETE
    @Path(FOLDER)
    void delete(@PathParam("folderId") @IdParam String folderId);

    @POST
    @Path(FOLDER + "/move")
    Folder move(@PathParam("folderId") @IdParam String folderId, @QueryParam("newParentId") @IdParam String newParentId);

    /**
     * newName comes from the query, not from a body.
     */
    @POST
    @Path(FOLDER + "/rename")
    void rename(@PathParam("folderId") @IdParam String folderId, @QueryParam("newName") String newName);

    /**
     * Not tied to a folder: 'permissions' is neither 'Applications' nor holds 'Folder', so it is
     * not read as a folder id.
     */
    @GET
    @Path("permissions")
    List<String> getPermissions();

    @GET
    @Path(FOLDER + "/teams")
    List<TeamView> getTeams(@PathParam("folderId") @IdParam String folderId);

    /** Replaces the teams of the folder. */
    @POST
    @Path(FOLDER + "/teams")
    List<TeamView> setTeams(@PathParam("folderId") @IdParam String folderId, List<TeamView> teamDtos);

    @GET
    @Path(FOLDER + "/folderOwner")
    boolean isFolderOwner(@PathParam("folderId") @IdParam String folderId);

    /**
     * folderOnly is a primitive, so leaving it out of the query means false.
     */
    @GET
    @Path(FOLDER + "/variables")
    List<Variable> listVariables(@PathParam("folderId") @IdParam String folderId, @QueryParam("folderOnly") boolean folderOnly);

    /**
     * Same scope rule as listVariables, but returned as a name-to-value map.
     */
    @GET
    @Path(FOLDER + "/variableValues")
    Map<String, String> listVariableValues(@PathParam("folderId") @IdParam String folderId, @QueryParam("folderOnly") boolean folderOnly);

    /**
     * Creation takes the input form type; reads and updates use the domain Variable.
     */
    @POST
    @Path(FOLDER + "/variables")
    Variable createVariable(@PathParam("folderId") @IdParam String folderId, com.torrotro.xlrelease.api.v1.forms.Variable variable);

    /**
     * Both ids come from the path, with the variable id nested below the folder.
     */
    @GET
    @Path(FOLDER + VARIABLE)
    Variable getVariable(@PathParam("folderId") @IdParam String folderId, @PathParam("variableId") @IdParam String variableId);

    @PUT
    @Path(FOLDER + VARIABLE)
    Variable updateVariable(@PathParam("folderId") @IdParam String folderId, @PathParam("variableId") @IdParam String variableId, Variable variable);

    /**
     * Script-only overload without a variable id argument.
     */
    Variable updateVariable(String folderId, Variable variable);

    @DELETE
    @Path(FOLDER + VARIABLE)
    void deleteVariable(@PathParam("folderId") @IdParam String folderId, @PathParam("variableId") @IdParam String variableId);

    /**
     * The path parameters here come variable id first, unlike the other variable methods. HTTP
     * binds them by name, but script callers must follow this order.
     */
    @GET
    @Path(FOLDER + VARIABLE + "/possibleValues")
    Collection<Object> getVariablePossibleValues(@PathParam("variableId") @IdParam String variableId, @PathParam("folderId") @IdParam String folderId);

    /**
     * Gets a team by its id in the path, where findTeam below looks it up by the teamName query
     * parameter.
     */
    @GET
    @Path(FOLDER + TEAM)
    Team getTeam(@PathParam("folderId") @IdParam String folderId, @PathParam("teamId") @IdParam String teamId);

    @GET
    @Path(FOLDER + "/teams/byName")
    Team findTeam(@PathParam("folderId") @IdParam String folderId, @QueryParam("teamName") String teamName);

    /** Creates a team of the folder; gives its id. */
    @POST
    @Path(FOLDER + "/teams/create")
    @Produces(MediaType.TEXT_PLAIN)
    String createTeam(@PathParam("folderId") @IdParam String folderId, CreateTeam createTeam);

    /**
     * Deletion, like each principal, role and permission change below, comes in two forms: by team
     * id inside the path, or by team name as a query parameter under 'teams/byName'.
     */
    @DELETE
    @Path(FOLDER + "/teams/byName")
    void deleteTeamByName(@PathParam("folderId") @IdParam String folderId, @QueryParam("teamName") String teamName);

    @DELETE
    @Path(FOLDER + TEAM)
    void deleteTeamById(@PathParam("folderId") @IdParam String folderId, @PathParam("teamId") @IdParam String teamId);

    /**
     * POST adds and DELETE removes. The names travel as the JSON list body, so the DELETE requests
     * here carry a body too.
     */
    @POST
    @Path(FOLDER + TEAM + "/principals")
    void addPrincipalsToTeamById(@PathParam("folderId") @IdParam String folderId, @PathParam("teamId") @IdParam String teamId, List<String> principalNames);

    @POST
    @Path(FOLDER + "/teams/byName/principals")
    void addPrincipalsToTeamByName(@PathParam("folderId") @IdParam String folderId, @QueryParam("teamName") String teamName, List<String> principalNames);

    @DELETE
    @Path(FOLDER + TEAM + "/principals")
    void removePrincipalsFromTeamById(@PathParam("folderId") @IdParam String folderId, @PathParam("teamId") @IdParam String teamId, List<String> principalNames);

    @DELETE
    @Path(FOLDER + "/teams/byName/principals")
    void removePrincipalsFromTeamByName(@PathParam("folderId") @IdParam String folderId, @QueryParam("teamName") String teamName, List<String> principalNames);

    @POST
    @Path(FOLDER + TEAM + "/roles")
    void addRoleNamesToTeamById(@PathParam("folderId") @IdParam String folderId, @PathParam("teamId") @IdParam String teamId, List<String> roleNames);

    @POST
    @Path(FOLDER + "/teams/byName/roles")
    void addRoleNamesToTeamByName(@PathParam("folderId") @IdParam String folderId, @QueryParam("teamName") String teamName, List<String> roleNames);

    @DELETE
    @Path(FOLDER + TEAM + "/roles")
    void removeRoleNamesFromTeamById(@PathParam("folderId") @IdParam String folderId, @PathParam("teamId") @IdParam String teamId, List<String> roleNames);

    @DELETE
    @Path(FOLDER + "/teams/byName/roles")
    void removeRoleNamesFromTeamByName(@PathParam("folderId") @IdParam String folderId, @QueryParam("teamName") String teamName, List<String> roleNames);

    @POST
    @Path(FOLDER + TEAM + "/permissions")
    void addPermissionsToTeamById(@PathParam("folderId") @IdParam String folderId, @PathParam("teamId") @IdParam String teamId, List<String> permissions);

    @POST
    @Path(FOLDER + "/teams/byName/permissions")
    void addPermissionsToTeamByName(@PathParam("folderId") @IdParam String folderId, @QueryParam("teamName") String teamName, List<String> permissions);

    @DELETE
    @Path(FOLDER + TEAM + "/permissions")
    void removePermissionsFromTeamById(@PathParam("folderId") @IdParam String folderId, @PathParam("teamId") @IdParam String teamId, List<String> permissions);

    @DELETE
    @Path(FOLDER + "/teams/byName/permissions")
    void removePermissionsFromTeamByName(@PathParam("folderId") @IdParam String folderId, @QueryParam("teamName") String teamName, List<String> permissions);

    /** The titles of the folders from the root folder ({@code Applications}) down to the folder. */
    @GET
    @Path(FOLDER + "/pathSegments")
    List<String> getPathSegments(@PathParam("folderId") @IdParam String folderId);

    /**
     * Returns the folder's path as one plain-text string rather than a JSON list of titles.
     */
    @GET
    @Path(FOLDER + "/path")
    @Produces(MediaType.TEXT_PLAIN)
    String getPath(@PathParam("folderId") @IdParam String folderId);
}
