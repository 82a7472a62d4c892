/*
 * Declares the JSON REST and script API for global variables, shared configurations and the system
 * message, under /api/v1/config, which scripts reach as 'configurationApi'. Methods with an HTTP
 * annotation are endpoints; those without are overloads that only scripts can call. Path ids go
 * through @IdParam with IdType.CONFIGURATION.
 */
package com.torrotro.xlrelease.api.v1;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.configuration.SystemMessageSettings;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.param.IdParam;
import com.torrotro.xlrelease.repository.IdType;
import com.torrotro.xlrelease.views.ConfigurationView;
import com.torrotro.xlrelease.views.SharedConfigurationStatusResponse;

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
 * The public API of shared configurations and global variables. Ids in paths are whole ids
 * ({@code Configuration/Custom/Configuration1}) or their view form ({@code Custom-Configuration1}).
 */
@Path("/api/v1/config")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface ConfigurationApi extends ApiService {

    /**
     * The '.*' may span slashes, so both 'Configuration/Global/Variable1' and 'Global-Variable1'
     * match. Nothing after the last 'Variable' may hold '/' or '-', which keeps suffixes such as
     * '/possibleValues' out of the captured id.
     */
    String VARIABLE = "{variableId:.*Variable[^/-]*}";
    /**
     * Configuration ids follow the same rule, so the '/status' and '/duplicate' suffixes stay
     * outside the capture.
     */
    String CONFIGURATION = "{configurationId:.*Configuration[^/-]*}";

    @Override
    default String serviceName() {
        return "configurationApi";
    }

    @GET
    @Path("globalVariables")
    List<Variable> getGlobalVariables();

    /**
     * Returns values as a name-to-value map, where globalVariables gives whole Variable objects.
     */
    @GET
    @Path("globalVariableValues")
    Map<String, String> getGlobalVariableValues();

    @GET
    @Path(VARIABLE)
    Variable getGlobalVariable(@PathParam("variableId") @IdParam(IdType.CONFIGURATION) String variableId);

    /**
     * Creation takes the input form type, named in full because the domain Variable is imported.
     * Updating takes the domain type.
     */
    @POST
    @Path("globalVariables")
    Variable addGlobalVariable(com.torrotro.xlrelease.api.v1.forms.Variable variable);

    @PUT
    @Path(VARIABLE)
    Variable updateGlobalVariable(@PathParam("variableId") @IdParam(IdType.CONFIGURATION) String variableId, Variable variable);

    /**
     * Script-only overload with no id argument.
     */
    Variable updateGlobalVariable(Variable variable);

    @DELETE
    @Path(VARIABLE)
    void deleteGlobalVariable(@PathParam("variableId") @IdParam(IdType.CONFIGURATION) String variableId);

    @GET
    @Path(VARIABLE + "/possibleValues")
    Collection<Object> getGlobalVariablePossibleValues(@PathParam("variableId") @IdParam(IdType.CONFIGURATION) String variableId);

    /**
     * Script-only overloads; only the four-argument form below is an endpoint. Its folderOnly is a
     * primitive, so leaving it out of the query means false.
     */
    List<? extends ConfigurationItem> searchByTypeAndTitle(String configurationType, String title);

    List<? extends ConfigurationItem> searchByTypeAndTitle(String configurationType, String title, String folderId);

    /** The configurations of the type (and its sub-types), with the title when given; passwords left out. */
    @GET
    @Path("byTypeAndTitle")
    List<Configuration> searchByTypeAndTitle(@QueryParam("configurationType") String configurationType, @QueryParam("title") String title,
                                             @QueryParam("folderId") @IdParam String folderId, @QueryParam("folderOnly") boolean folderOnly);

    @GET
    @Path("byTypeAndFolderTree")
    List<Configuration> searchByTypeAndFolderTree(@QueryParam("configurationType") String configurationType,
                                                  @QueryParam("folderId") @IdParam String folderId);

    @GET
    @Path("byTypeInCurrentTenant")
    List<Configuration> searchByTypeInCurrentTenant(@QueryParam("configurationType") String configurationType);

    /** The configurations with the ids of the body (whole ids). */
    @POST
    @Path("byIds")
    List<Configuration> getConfigurations(List<String> configurationIds);

    @GET
    @Path(CONFIGURATION)
    Configuration getConfiguration(@PathParam("configurationId") @IdParam(IdType.CONFIGURATION) String configurationId);

    /**
     * A POST to the base path itself creates a configuration.
     */
    @POST
    Configuration addConfiguration(Configuration configuration);

    @PUT
    @Path(CONFIGURATION)
    Configuration updateConfiguration(@PathParam("configurationId") @IdParam(IdType.CONFIGURATION) String configurationId,
                                      Configuration configuration);

    /**
     * Script-only, like the variable update without an id.
     */
    Configuration updateConfiguration(Configuration configuration);

    @DELETE
    @Path(CONFIGURATION)
    void deleteConfiguration(@PathParam("configurationId") @IdParam(IdType.CONFIGURATION) String configurationId);

    @GET
    @Path("systemMessage")
    SystemMessageSettings getSystemMessage();

    /** The body carries the id {@code Configuration/settings/SystemMessageSettings}. */
    @PUT
    @Path("systemMessage")
    SystemMessageSettings updateSystemMessage(SystemMessageSettings systemMessageSettings);

    /** Tests an unsaved configuration. */
    @POST
    @Path("status")
    SharedConfigurationStatusResponse checkStatus(ConfigurationView configurationView);

    /**
     * Tests a stored configuration by id. The literal 'status' path above cannot be taken for an
     * id, as it lacks the word Configuration.
     */
    @POST
    @Path(CONFIGURATION + "/status")
    SharedConfigurationStatusResponse checkStatus(@PathParam("configurationId") @IdParam(IdType.CONFIGURATION) String configurationId);

    /** A copy titled "... copy", without its passwords and user names. */
    @POST
    @Path(CONFIGURATION + "/duplicate")
    Configuration duplicateConfiguration(@PathParam("configurationId") @IdParam(IdType.CONFIGURATION) String configurationId);
}
