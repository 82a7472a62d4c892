/*
 * Serves the endpoints under /settings. These read fixed settings objects by their configuration
 * id, create, read, update and delete any item whose id starts with Configuration, and upload,
 * download or clear a custom logo. They also read and save system and feature settings, forward
 * database credential changes, and return selected server config values as small JSON maps. Write
 * endpoints and the generic item read call the permission checker with ADMIN first. The system
 * message is replaced when maintenance mode is on or health is not UP. SMTP servers with OAuth2
 * authentication have their stored token cleared before create or update. MCP feature settings get
 * an endpoint URL built from the server URL and servlet path on each read.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.overthere.util.OverthereUtils;
import com.torrotro.xlrelease.api.internal.converters.CustomLogoSettingsConverter;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.configuration.ArchivingSettings;
import com.torrotro.xlrelease.configuration.CustomLogoContentType;
import com.torrotro.xlrelease.configuration.CustomLogoSettings;
import com.torrotro.xlrelease.configuration.FeatureSettings;
import com.torrotro.xlrelease.configuration.PollingSettings;
import com.torrotro.xlrelease.configuration.ReleasePasswordSettings;
import com.torrotro.xlrelease.configuration.ReportsSettings;
import com.torrotro.xlrelease.configuration.SystemMessageSettings;
import com.torrotro.xlrelease.configuration.ThemeSettings;
import com.torrotro.xlrelease.domain.BaseConfiguration;
import com.torrotro.xlrelease.domain.BaseSettings;
import com.torrotro.xlrelease.domain.events.ConfigurationCreatedEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.features.settings.McpServerFeatureSettings;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.ConfigurationService;
import com.torrotro.xlrelease.service.DbCredentialsChangeResult;
import com.torrotro.xlrelease.service.DbCredentialsService;
import com.torrotro.xlrelease.service.XlrServiceManager;
import com.torrotro.xlrelease.views.ArchivingSettingsView;
import com.torrotro.xlrelease.views.CustomLogoSettingsView;
import com.torrotro.xlrelease.views.PollingSettingsView;
import com.torrotro.xlrelease.views.ReleasePasswordSettingsView;
import com.torrotro.xlrelease.views.ReportsSettingsView;
import com.torrotro.xlrelease.views.UpdateDBCredentialsForm;

import io.micrometer.core.annotation.Timed;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.health.contributor.Status;
import org.springframework.boot.webmvc.autoconfigure.WebMvcProperties;
import org.springframework.stereotype.Controller;

import scala.jdk.javaapi.CollectionConverters;

@Path("/settings")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class SettingsResource {
    /**
     * Logs a missing item at debug level in read and logs servlet failures during logo upload at
     * error level.
     */
    private final static Logger logger = LoggerFactory.getLogger(SettingsResource.class);

    /**
     * The JSON key that carries the outcome text in every reloadDbConfig response body.
     */
    public static final String MESSAGE = "message";
    private final PermissionChecker permissions;

    private final ConfigurationRepository configurationRepository;
    private final ConfigurationService configurationService;
    private final CustomLogoSettingsConverter customLogoSettingsConverter;
    private final XLReleaseEventBus eventBus;
    private final XlrConfig xlrConfig;
    private final DbCredentialsService dbCredentialsService;

    private final ServerConfiguration serverConfiguration;

    private final XlrServiceManager xlrServiceManager;
    /**
     * Wrapped in an ObjectProvider so this resource still starts when no WebMvcProperties bean
     * exists; decorateMcp then uses an empty servlet path.
     */
    private final ObjectProvider<WebMvcProperties> webMvcProperties;


    @Autowired
    public SettingsResource(
            PermissionChecker permissionChecker,
            ConfigurationRepository configurationRepository,
            ConfigurationService configurationService,
            CustomLogoSettingsConverter customLogoSettingsConverter,
            XLReleaseEventBus eventBus,
            XlrConfig xlrConfig,
            DbCredentialsService dbCredentialsService,
            ServerConfiguration serverConfiguration,
            XlrServiceManager xlrServiceManager,
            ObjectProvider<WebMvcProperties> webMvcProperties
    ) {
        this.permissions = permissionChecker;
        this.configurationRepository = configurationRepository;
        this.configurationService = configurationService;
        this.customLogoSettingsConverter = customLogoSettingsConverter;
        this.eventBus = eventBus;
        this.xlrConfig = xlrConfig;
        this.dbCredentialsService = dbCredentialsService;
        this.serverConfiguration = serverConfiguration;
        this.xlrServiceManager = xlrServiceManager;
        this.webMvcProperties = webMvcProperties;
    }

    @GET
    @Timed
    @Path("reports")
    public ReportsSettingsView getReportsSettings() {
        // Reads the item at its fixed id and casts it. If the stored item has another type, the
        // cast throws ClassCastException; the same holds for the other fixed-id getters below.
        ReportsSettings reportsSettings = (ReportsSettings) configurationRepository.read("Configuration/settings/ReportsSettings");
        return new ReportsSettingsView(reportsSettings);

    }

    @GET
    @Timed
    @Path("polling-interval")
    public PollingSettingsView getPollingInterval() {
        PollingSettings pollingSettings = (PollingSettings) configurationRepository.read("Configuration/settings/PollingSettings");
        return new PollingSettingsView(pollingSettings);
    }

    @GET
    @Timed
    @Path("archiving-settings")
    public ArchivingSettingsView getArchivingSettings() {
        ArchivingSettings archivingSettings = (ArchivingSettings) configurationRepository.read("Configuration/settings/ArchivingSettings");
        return new ArchivingSettingsView(archivingSettings);
    }

    @GET
    @Timed
    @Path("release-password-settings")
    public ReleasePasswordSettingsView getReleasePasswordSettings() {
        ReleasePasswordSettings releasePasswordSettings = (ReleasePasswordSettings) configurationRepository.read("Configuration/settings/ReleasePasswordSettings");
        return new ReleasePasswordSettingsView(releasePasswordSettings);
    }

    @GET
    @Timed
    @Path("theme")
    public ThemeSettings getThemeSettings() {
        // Theme settings come from the configuration service rather than straight from the
        // repository; the generic read endpoint relies on this for the theme id.
        return configurationService.getThemeSettings();
    }

    @GET
    @Timed
    @Path("system-message")
    public SystemMessageSettings getSystemMessage() {
        // The order matters: maintenance mode wins over health status, and the stored message is
        // used only when neither applies.
        if (XlrConfig.getInstance().maintenanceModeEnabled()) {
            SystemMessageSettings maintenanceModeMessage = new SystemMessageSettings();
            // Uses the same id as the stored item, so clients handle a built-in message like the
            // stored one.
            maintenanceModeMessage.setId("Configuration/settings/SystemMessageSettings");
            maintenanceModeMessage.setEnabled(true);
            maintenanceModeMessage.setMessage("Release server is running in Maintenance Mode");
            maintenanceModeMessage.setTitle("Default Maintenance Mode Message");
            return maintenanceModeMessage;
        } else if (this.xlrServiceManager.getHealthStatus() != Status.UP) {
            SystemMessageSettings standbyMessage = new SystemMessageSettings();
            standbyMessage.setId("Configuration/settings/SystemMessageSettings");
            standbyMessage.setEnabled(true);
            standbyMessage.setMessage("Release server is in standby mode. This environment is read-only and must not be used for active operations. Please contact your administrator.");
            standbyMessage.setTitle("Standby Mode");
            return standbyMessage;
        } else {
            return (SystemMessageSettings) configurationRepository.read("Configuration/settings/SystemMessageSettings");
        }
    }

    @GET
    @Timed
    @Path("upload")
    public Response getUploadAttachmentSettings() {
        // Only the keys of the allowed file types map are sent, not its values. Map.of throws
        // NullPointerException if any value is null.
        return Response.ok(
                java.util.Map.of(
                        "fileTypes", CollectionConverters.asJava(this.xlrConfig.server().upload().allowedFileTypes()).keySet(),
                        "maxSize", this.xlrConfig.server().upload().maxSize(),
                        "enabled", this.xlrConfig.server().upload().shouldAnalyzeContent()
                )
        ).build();
    }

    @GET
    @Timed
    @Path("ci/{ID:Configuration.*}")
    public Response read(@PathParam("ID") String id) {
        permissions.check(PlatformPermissions.ADMIN);
        // The theme id is routed to getThemeSettings, so it takes the configuration service's path
        // like the theme endpoint.
        if (id.equals("Configuration/settings/ThemeSettings")) {
            return Response.ok(getThemeSettings()).build();
        } else {
            try {
                final com.torrotro.xlrelease.domain.BaseConfiguration configuration = configurationRepository.read(id);
                return Response.ok(configuration).build();
            } catch (NotFoundException e) {
                logger.debug(e.getMessage());
                return Response.status(Response.Status.NOT_FOUND).build();
            }
        }
    }

    @POST
    @Timed
    @Path("ci/{ID:Configuration.*}")
    public BaseConfiguration create(@PathParam("ID") String id, BaseConfiguration configurationItem) {
        permissions.check(PlatformPermissions.ADMIN);
        // The path id overwrites any id in the request body, so the stored item always lands at
        // the URL it was posted to.
        configurationItem.setId(id);
        // Must run before create so a client-supplied OAuth2 token and expiry are not stored.
        fixSmtpAuthenticationProperties(configurationItem);
        configurationRepository.create(configurationItem);
        // Reads the item back after create, so the response and the ConfigurationCreatedEvent both
        // carry the stored state rather than the request body.
        BaseConfiguration conf = configurationRepository.read(id);
        eventBus.publish(new ConfigurationCreatedEvent(conf));
        return conf;
    }

    @PUT
    @Timed
    @Path("ci/{ID:Configuration.*}")
    public BaseConfiguration update(@PathParam("ID") String id, BaseConfiguration configurationItem) {
        permissions.check(PlatformPermissions.ADMIN);
        // Unlike create, the path id is not set on the body here; it is passed separately to
        // createOrUpdate.
        fixSmtpAuthenticationProperties(configurationItem);
        return configurationService.createOrUpdate(id, configurationItem);
    }

    @DELETE
    @Timed
    @Path("ci/{ID:Configuration.*}")
    public void delete(@PathParam("ID") String id) {
        permissions.check(PlatformPermissions.ADMIN);
        configurationService.delete(id);
    }

    @GET
    @Path("content-type/image")
    public List<String> getCustomLogoContentTypes() {
        return CustomLogoContentType.getBrowserTypes();
    }

    @POST
    @Timed
    @Path("custom-logo/upload")
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    public CustomLogoSettings setCustomLogo(@Context HttpServletRequest request) throws IOException {
        permissions.check(PlatformPermissions.ADMIN);
        try {
            // Picks the first part with a non-empty submitted file name, so plain form fields,
            // which have none, are skipped.
            Optional<Part> optionalPart = request.getParts().stream()
                    .filter(part -> part.getSubmittedFileName() != null && !part.getSubmittedFileName().isEmpty())
                    .findFirst();
            if (!optionalPart.isPresent()) {
                // A request without any file part fails with 400.
                throw new BadRequestException("Expected logo file in request");
            } else {
                final Part logoPart = optionalPart.get();
                // The converter builds the settings from the part's file name, declared content
                // type and stream, and the service stores them.
                return configurationService.saveCustomLogo(
                        customLogoSettingsConverter.from(logoPart.getSubmittedFileName(), logoPart.getContentType(), logoPart.getInputStream())
                );
            }
        } catch (ServletException e) {
            // An IllegalStateException wrapped in the ServletException is reported as a 400 with
            // that exception as cause, as one thrown unwrapped is below. Any other servlet failure
            // is logged and reported as missing multipart content.
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            // An IllegalStateException wrapped in the ServletException is handled like the
            // unwrapped one caught below: a 400 with it as cause.
            if (rootCause instanceof IllegalStateException) {
                throw new BadRequestException("Unable to upload file", rootCause);
            }
            logger.error("Unable to upload file", e);
            throw new BadRequestException("Expected multipart content");
        } catch (IllegalStateException e) {
            throw new BadRequestException("Unable to upload file", e);
        }
    }

    @GET
    @Path("custom-logo/download")
    public Response downloadCustomLogo() {
        try {
            final CustomLogoSettings customLogoSettings = (CustomLogoSettings) configurationRepository.read("Configuration/settings/CustomLogoSettings");
            // A stored logo item with no content gives 404, the same answer as when the item does
            // not exist.
            if (customLogoSettings.getContent() == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            final CustomLogoSettingsView customLogoSettingsView = customLogoSettingsConverter.toView(customLogoSettings);
            // The lambda runs only when the response body is written. It copies the view's byte
            // array to the response stream at that point.
            StreamingOutput output = stream -> {
                InputStream is = new ByteArrayInputStream(customLogoSettingsView.getContent());
                OverthereUtils.write(is, stream);
            };
            return Response.ok(output, customLogoSettingsView.getContentType()).build();
        } catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

    }

    @DELETE
    @Path("custom-logo")
    public Response deleteCustomLogo() {
        // Only ADMIN may clear the logo; the download endpoint above makes no permission call.
        permissions.check(PlatformPermissions.ADMIN);
        try {
            final CustomLogoSettings customLogoSettings = (CustomLogoSettings) configurationRepository.read("Configuration/settings/CustomLogoSettings");
            // Clears content, type and file name, then saves, so the item itself stays in place. A
            // later download then gets 404 through the null-content branch.
            customLogoSettings.setContent(null);
            customLogoSettings.setContentType(null);
            customLogoSettings.setFilename(null);
            configurationService.saveCustomLogo(customLogoSettings);
            return Response.ok().build();
        } catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @GET
    public List<BaseSettings> getSystemSettings() {
        return configurationService.getSystemSettings();
    }

    @PUT
    @Timed
    public List<BaseSettings> updateSettings(List<BaseSettings> settings) {
        permissions.check(PlatformPermissions.ADMIN);
        configurationService.saveSettings(settings);
        // Returns a fresh read after saving, so the caller sees the stored values rather than an
        // echo of its input.
        return configurationService.getSystemSettings();
    }

    @GET
    @Path("features")
    public List<FeatureSettings> getFeatureSettings() {
        List<FeatureSettings> settings = configurationService.getFeatureSettings();
        // Decorates each item in place; the list returned is the one the service returned.
        settings.forEach(this::decorateMcp);
        return settings;
    }

    @GET
    @Path("features/{type}")
    public FeatureSettings getFeatureSetting(@PathParam("type") String type) {
        // Only an MCP settings object is changed; other types pass through as the service returned
        // them.
        return decorateMcp(configurationService.getFeatureSettings(type));
    }

    @PUT
    @Timed
    @Path("features")
    public List<FeatureSettings> updateFeatureSettings(List<FeatureSettings> features) {
        permissions.check(PlatformPermissions.ADMIN);
        configurationService.saveFeatureSettings(features);
        // Returns a fresh read after saving, with no MCP decoration, unlike the two GET endpoints
        // above.
        return configurationService.getFeatureSettings();
    }

    @PUT
    @Path("/reloadDbConfig")
    public Response reloadDbConfig(UpdateDBCredentialsForm form) {
        permissions.check(PlatformPermissions.ADMIN);

        String database = form.getDatabase();
        String username = form.getDbUsername();
        String password = form.getDbPassword();

        // When live credential update is off, the form is not validated or passed on, and the
        // answer is 405 with a fixed message.
        if (xlrConfig.isLiveDbCredentialUpdateEnabled()) {
            DbCredentialsChangeResult result = dbCredentialsService.validateAndPublishCredentialsChangeRequest(username, password, database);
            // The service's result chooses between 200 and 400; both bodies hold its message under
            // the MESSAGE key.
            if (result.success()) {
                return Response.ok(java.util.Map.of(
                        MESSAGE, result.message()
                )).build();
            } else {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(java.util.Map.of(
                                MESSAGE, result.message()
                        ))
                        .build();
            }
        } else {
            return Response.status(Response.Status.METHOD_NOT_ALLOWED)
                    .entity(java.util.Map.of(
                            MESSAGE, "This feature is currently disabled"
                    ))
                    .build();
        }
    }

    @GET
    @Timed
    @Path("ai")
    public Response getAiSettings() {

        // Map.of throws NullPointerException if any of these values is null, for example an unset
        // assistant URL.
        return Response.ok(java.util.Map.of(
                "enabled", xlrConfig.aiFeature().enabled(),
                "assistantUrl", xlrConfig.aiFeature().assistantUrl(),
                "serverUrl", serverConfiguration.getServerUrl(),
                "uiTimeoutMs", xlrConfig.aiFeature().uiTimeoutMs()
        )).build();
    }

    @GET
    @Timed
    @Path("account-lockout")
    public Response getAccountLockoutSettings() {
        // Built the same way; toMinutes truncates, so a 90-second lockout duration is reported as
        // 1.
        return Response.ok(java.util.Map.of(
                "enabled", xlrConfig.isAccountLockoutEnabled(),
                "maxFailedAttempts", xlrConfig.maxFailedLoginAttempt(),
                "lockoutDurationMinutes", xlrConfig.accountLockoutDuration().toMinutes()
        )).build();
    }

    /**
     * Clears the OAuth2 access token and its expiration timestamp of an SMTP server's OAuth2 authentication.
     */
    private void fixSmtpAuthenticationProperties(BaseConfiguration baseConfiguration) {
        // Only items of type xlrelease.SmtpServer that have an authentication property are
        // changed; other items pass through untouched.
        if (baseConfiguration.getType().equals(Type.valueOf("xlrelease.SmtpServer")) && baseConfiguration.hasProperty("authentication")) {
            BaseConfigurationItem authentication = (BaseConfigurationItem) baseConfiguration.getProperty("authentication");
            // A null authentication, or one of any other type, leaves the item as it is.
            if (authentication != null && authentication.getType().equals(Type.valueOf("xlrelease.OAuth2SmtpAuthentication"))) {
                // Each property is checked first, so setProperty is only called for properties
                // that exist on the item.
                if (authentication.hasProperty("accessToken")) {
                    authentication.setProperty("accessToken", null);
                }
                if (authentication.hasProperty("expiresAt")) {
                    authentication.setProperty("expiresAt", null);
                }
            }
        }
    }

    private FeatureSettings decorateMcp(FeatureSettings settings) {
        // Any other settings type is returned unchanged.
        if (settings instanceof McpServerFeatureSettings) {
            McpServerFeatureSettings mcp = (McpServerFeatureSettings) settings;
            WebMvcProperties props = webMvcProperties.getIfAvailable();
            // Falls back to an empty servlet path when no WebMvcProperties bean is available.
            String servletPath = props != null ? props.getServlet().getPath() : "";
            // The URL is set on the object returned to the caller on each read, from the current
            // server URL and servlet path.
            mcp.setEndpointUrl(
                    McpServerFeatureSettings.endpointUrl(serverConfiguration.getServerUrl(), servletPath)
            );
        }
        return settings;
    }
}
