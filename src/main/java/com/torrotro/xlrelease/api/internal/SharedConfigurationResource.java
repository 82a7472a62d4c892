/*
 * Serves the JSON endpoints under /configurations for shared configuration instances: type
 * descriptors, listing, create, read, update and delete, connection checks, autoconfiguration,
 * script detection, reference types and mapped references. Handlers turn the incoming
 * ConfigurationView into a Configuration with the converter, check permissions, call a service,
 * and convert any Configuration result back into a view. The connection-check and autoconfigure
 * handlers first go through getConfiguration. That helper checks edit rights and passes the stored
 * instance to the password helper. After the service call, they run fixRestEasyProviders to put a
 * Providers entry into an empty RESTEasy context before the response is returned.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.ExportHook;
import com.torrotro.xlrelease.domain.variables.ReferencedType;
import com.torrotro.xlrelease.param.IdParam;
import com.torrotro.xlrelease.repository.IdType;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.ConfigurationAutoconfigService;
import com.torrotro.xlrelease.service.SharedConfigurationService;
import com.torrotro.xlrelease.service.SharedConfigurationStatusService;
import com.torrotro.xlrelease.variable.DefaultCiValueProvider;
import com.torrotro.xlrelease.views.AutoconfigResponse;
import com.torrotro.xlrelease.views.ConfigurationView;
import com.torrotro.xlrelease.views.SharedConfigurationStatusResponse;
import com.torrotro.xlrelease.views.converters.ConfigurationItemViewConverter;

import io.micrometer.core.annotation.Timed;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.ext.Providers;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.deployit.security.permission.PlatformPermissions.ADMIN;
import static com.torrotro.xlrelease.utils.PasswordVerificationUtils.replacePasswordPropertiesInCiIfNeededJava;
import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static org.jboss.resteasy.core.ResteasyContext.getContextDataMap;

@Path("/configurations")
@Consumes({APPLICATION_JSON})
@Produces({APPLICATION_JSON})
@Controller
public class SharedConfigurationResource {

    // The constructor sets these once; handlers only read them, so one controller instance serves
    // all requests.
    private SharedConfigurationService sharedConfigurationService;
    private PermissionChecker permissions;
    private ConfigurationItemViewConverter configurationViewConverter;
    private SharedConfigurationStatusService sharedConfigurationStatusService;
    private ConfigurationAutoconfigService configurationAutoconfigService;

    @Autowired
    public SharedConfigurationResource(SharedConfigurationService sharedConfigurationService,
                                       PermissionChecker permissions,
                                       ConfigurationItemViewConverter configurationViewConverter,
                                       SharedConfigurationStatusService sharedConfigurationStatusService,
                                       ConfigurationAutoconfigService configurationAutoconfigService) {
        this.sharedConfigurationService = sharedConfigurationService;
        this.permissions = permissions;
        this.sharedConfigurationStatusService = sharedConfigurationStatusService;
        this.configurationViewConverter = configurationViewConverter;
        this.configurationAutoconfigService = configurationAutoconfigService;
    }

    @Timed
    @GET
    @Path("descriptors")
    public List<Descriptor> getDescriptors() {
        return sharedConfigurationService.findAllConfigurationDescriptors();
    }

    // anonymized=true returns before the ADMIN check, so that check applies only to the full,
    // non-anonymized views.
    @GET
    public List<ConfigurationView> getInstances(@QueryParam("anonymized") boolean anonymized) {
        if (anonymized) {
            return sharedConfigurationService.findAll().stream()
                .map(configurationViewConverter::toAnonymizedView)
                .collect(Collectors.toList());
        }

        permissions.check(ADMIN);
        return sharedConfigurationService.findAll().stream()
            .map(configurationViewConverter::toView)
            .collect(Collectors.toList());
    }

    @POST
    public ConfigurationView addInstance(ConfigurationView configurationView) {
        permissions.check(ADMIN);

        Configuration toAdd = configurationViewConverter.fromView(configurationView);

        // Passes null as the existing id because the instance is not stored yet; updateInstance
        // passes the path id for the same check.
        sharedConfigurationService.checkCreateEditScriptPermission(toAdd, null);

        Configuration configuration = sharedConfigurationService.create(toAdd);

        return configurationViewConverter.toView(configuration);
    }

    @Timed
    @GET
    @Path("{configurationInstanceId:((?!descriptors).)*}")
    public ConfigurationView getInstance(@IdParam(IdType.CONFIGURATION) @PathParam("configurationInstanceId") String configurationInstanceId){
        permissions.check(ADMIN);

        Configuration configuration = sharedConfigurationService.findById(configurationInstanceId);
        return configurationViewConverter.toView(configuration);
    }

    @Timed
    @PUT
    @Path("{configurationInstanceId:((?!descriptors).)*}")
    public ConfigurationView updateInstance(@IdParam(IdType.CONFIGURATION) @PathParam("configurationInstanceId") String configurationInstanceId,
                                            ConfigurationView configurationView){
        permissions.check(ADMIN);

        Configuration toUpdate = configurationViewConverter.fromView(configurationView);

        // The script permission check runs on the converted configuration before update, so a
        // rejected change never reaches storage.
        sharedConfigurationService.checkCreateEditScriptPermission(toUpdate, configurationInstanceId);

        Configuration configuration = sharedConfigurationService.update(configurationInstanceId, toUpdate);

        return configurationViewConverter.toView(configuration);
    }

    @Timed
    @DELETE
    @Path("{configurationInstanceId}")
    public void deleteInstance(@IdParam(IdType.CONFIGURATION) @PathParam("configurationInstanceId") String configurationInstanceId) {
        permissions.check(ADMIN);

        sharedConfigurationService.delete(configurationInstanceId);
    }

    @Timed
    @Path("status")
    @POST
    public SharedConfigurationStatusResponse checkConnection(ConfigurationView configurationView) {
        // getConfiguration must run before checkStatus: it enforces edit rights on stored
        // instances and fills password properties from the stored copy.
        Configuration configuration = getConfiguration(configurationView);
        SharedConfigurationStatusResponse response = sharedConfigurationStatusService.checkStatus(configuration);
        fixRestEasyProviders();

        return response;
    }

    @Timed
    @Path("hasScript")
    @POST
    public Boolean hasScript(ConfigurationView configurationView) {
        Configuration configuration = configurationViewConverter.fromView(configurationView);
        // ExportHook instances short-circuit to false without asking the service. The cast to
        // Object keeps the instanceof check compiling whatever the static relation between the two
        // types.
        return (!((Object) configuration instanceof ExportHook)) && sharedConfigurationStatusService.hasScript(configuration);
    }

    @Timed
    @Path("autoconfigure")
    @POST
    public AutoconfigResponse autoconfigure(ConfigurationView configurationView) {
        Configuration configuration = getConfiguration(configurationView);
        AutoconfigResponse response = configurationAutoconfigService.autoconfigure(configuration);
        fixRestEasyProviders();

        return response;
    }

    @Timed
    @Path("isAutoconfigure")
    @POST
    public Boolean isAutoconfigure(ConfigurationView configurationView) {
        Configuration configuration = configurationViewConverter.fromView(configurationView);
        // Converts directly with fromView, so no edit-permission check or password replacement
        // happens here, unlike autoconfigure.
        return configurationAutoconfigService.isAutoconfigure(configuration);
    }

    @Timed
    @Path("referenceVariable/types")
    @GET
    public List<ReferencedType> getReferenceVariableTypes() {
        return DefaultCiValueProvider.getAllSupportedTypes();
    }

    @Timed
    @GET
    @Path("references/{configurationId:.*}")
    public String getAllReferences(@PathParam("configurationId") String configurationId) {
        sharedConfigurationService.checkEditConfigurationPermissions(configurationId);
        return sharedConfigurationService.getAllMappedReferences(configurationId);
    }

    private Configuration getConfiguration(ConfigurationView configurationView) {
        Configuration configuration = configurationViewConverter.fromView(configurationView);

        // A null id marks a configuration that has not been saved yet; it gets no permission check
        // and no stored original.
        String id = configuration.getId();
        if (id != null) {
            sharedConfigurationService.checkEditConfigurationPermissions(id);
        }
        // The stored lookup happens only after the permission check has passed for that id. A new
        // configuration yields Optional.empty(), which tells the password helper there is no
        // stored copy to draw from.
        Optional<ConfigurationItem> original = id == null ? Optional.empty() : Optional.of(sharedConfigurationService.findById(id));
        replacePasswordPropertiesInCiIfNeededJava(original, configuration);

        return configuration;
    }

    // Registers the provider factory when the RESTEasy context data is empty
    private void fixRestEasyProviders() {
        // Only an empty map is filled, so a context that already holds entries, including its own
        // Providers, is left unchanged.
        if (getContextDataMap().isEmpty()) {
            getContextDataMap().put(Providers.class, ResteasyProviderFactory.getInstance());
        }
    }

}
