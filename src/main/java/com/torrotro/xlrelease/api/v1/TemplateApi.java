/*
 * Declares the JAX-RS resource for templates under /api/v1/templates, repeating the release API's
 * variable and team routes on template ids. Templates use the Release domain type and TEMPLATE
 * matches ids ending in Release, so a template id has the shape of a release id. Besides reading,
 * updating and deleting, it imports templates from JSON or multipart bodies, exports one as a zip,
 * copies it and creates or starts releases from it.
 */
package com.torrotro.xlrelease.api.v1;

import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.v1.forms.CopyTemplate;
import com.torrotro.xlrelease.api.v1.forms.CreateRelease;
import com.torrotro.xlrelease.api.v1.forms.StartRelease;
import com.torrotro.xlrelease.api.v1.forms.VariableOrValue;
import com.torrotro.xlrelease.api.v1.views.TeamView;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.param.IdParam;
import com.torrotro.xlrelease.views.ImportResult;

import jakarta.servlet.http.HttpServletRequest;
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
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * The public API of templates. Template and variable ids in paths are whole ids
 * ({@code Applications/Folder1/Release1}) or their view form ({@code Folder1-Release1}).
 */
@Path("/api/v1/templates")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface TemplateApi extends ApiService {

    /**
     * Same pattern as a release id: Applications/Folder1/Release1 or Folder1-Release1 matches,
     * while Folder1-Release1-Variable1 does not, since its tail after Release holds a hyphen.
     */
    String TEMPLATE = "{templateId:.*Release[^/-]*}";
    String VARIABLE = "{variableId:.*Variable[^/-]*}";

    @Override
    default String serviceName() {
        return "templateApi";
    }

    /**
     * Only direct callers can pass depth; over HTTP, tags arrive as repeated query parameters,
     * e.g. ?tags=a&tags=b gives [a, b].
     */
    List<Release> getTemplates(String title, List<String> tags, String kind, Long page, Long resultsPerPage, Integer depth);

    /** At most 100 templates a page. */
    @GET
    List<Release> getTemplates(@QueryParam("title") String title, @QueryParam("tags") List<String> tags, @QueryParam("kind") String kind,
                               @QueryParam("page") @DefaultValue("0") Long page, @QueryParam("resultsPerPage") @DefaultValue("100") Long resultsPerPage);

    List<Release> getTemplates(String filter);

    @PUT
    @Path(TEMPLATE)
    Release updateTemplate(@PathParam("templateId") @IdParam String templateId, Release template);

    /** Creates the template in the folder (none: the root). */
    @POST
    Release createTemplate(Release template, @QueryParam("folderId") @IdParam String folderId);

    /** Imports the templates of the JSON body. */
    @POST
    @Path("import")
    List<ImportResult> importTemplate(String json, @QueryParam("folderId") @IdParam String folderId, @QueryParam("version") String version);

    /**
     * Both import endpoints share POST import and are told apart by the request content type: JSON
     * goes to importTemplate, multipart form data to importTemplateAsXlr; this overload has no
     * version and no HTTP mapping.
     */
    List<ImportResult> importTemplate(String json, String folderId);

    /** Imports the templates of the {@code .xlr} file of the multipart body. */
    @POST
    @Path("import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    List<ImportResult> importTemplateAsXlr(@Context HttpServletRequest request, @QueryParam("folderId") @IdParam String folderId) throws IOException;

    @GET
    @Path(TEMPLATE)
    Release getTemplate(@PathParam("templateId") @IdParam String templateId);

    @DELETE
    @Path(TEMPLATE)
    void deleteTemplate(@PathParam("templateId") @IdParam String templateId);

    /**
     * Both take the template id and return a Release; create reads a CreateRelease body, start a
     * StartRelease body.
     */
    @POST
    @Path(TEMPLATE + "/create")
    Release create(@PathParam("templateId") @IdParam String templateId, CreateRelease createRelease);

    @POST
    @Path(TEMPLATE + "/start")
    Release start(@PathParam("templateId") @IdParam String templateId, StartRelease startRelease);

    @GET
    @Path(TEMPLATE + "/variables")
    List<Variable> getVariables(@PathParam("templateId") @IdParam String templateId);

    @GET
    @Path(VARIABLE)
    Variable getVariable(@PathParam("variableId") @IdParam String variableId);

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
     * Variable holds the simple name.
     */
    @POST
    @Path(TEMPLATE + "/variables")
    Variable createVariable(@PathParam("templateId") @IdParam String templateId, com.torrotro.xlrelease.api.v1.forms.Variable variable);

    /**
     * The path parameter bound is templateId, though the Java parameter is named releaseId; the
     * annotation decides the binding.
     */
    @PUT
    @Path(TEMPLATE + "/variables")
    List<Variable> updateVariables(@PathParam("templateId") @IdParam String releaseId, List<Variable> variables);

    @PUT
    @Path(VARIABLE)
    Variable updateVariable(@PathParam("variableId") @IdParam String variableId, Variable variable);

    /**
     * The literal segment permissions has no Release in it, so it cannot be taken for a template
     * id.
     */
    @GET
    @Path("permissions")
    List<String> getPermissions();

    @GET
    @Path(TEMPLATE + "/teams")
    List<TeamView> getTeams(@PathParam("templateId") @IdParam String templateId);

    /** Replaces the teams of the template. */
    @POST
    @Path(TEMPLATE + "/teams")
    List<TeamView> setTeams(@PathParam("templateId") @IdParam String templateId, List<TeamView> teamDtos);

    /** The template as a {@code <title>.xlr} file. */
    @GET
    @Path(TEMPLATE + "/export")
    @Produces("application/zip")
    Response exportTemplateToZip(@PathParam("templateId") @IdParam String templateId);

    @POST
    @Path(TEMPLATE + "/copy")
    Release copyTemplate(@PathParam("templateId") @IdParam String templateId, CopyTemplate copyTemplate);

    /**
     * logoId matches any text, slashes included, unlike the id patterns above, and the wildcard
     * type leaves the content type to the returned Response.
     */
    @GET
    @Path("logo/{logoId:.*}")
    @Produces(MediaType.WILDCARD)
    Response downloadTemplateLogo(@PathParam("logoId") @IdParam String logoId) throws IOException;
}
