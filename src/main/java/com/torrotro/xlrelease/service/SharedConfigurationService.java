/*
 * Manages shared Configuration CIs. Reads and searches delegate straight to
 * ConfigurationRepository, while create, update, duplicate and delete prepare the CI, write it
 * through the repository and then publish the matching created, updated or deleted event. New ids
 * come from CiIdService under Ids.CUSTOM_CONFIGURATION_ROOT. Permission helpers choose which
 * permission editing a configuration needs and whether a scripted-authentication change needs the
 * script-edit permission. Delete also stops non-admins from removing runners whose runnerType
 * metadata equals RUNNER_TYPE_DIGITAL_AI.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.ScriptedAuthenticationConfiguration;
import com.torrotro.xlrelease.domain.events.ConfigurationCreatedEvent;
import com.torrotro.xlrelease.domain.events.ConfigurationDeletedEvent;
import com.torrotro.xlrelease.domain.events.ConfigurationUpdatedEvent;
import com.torrotro.xlrelease.domain.runner.RemoteJobRunner;
import com.torrotro.xlrelease.domain.runner.RemoteRunnerRegistrySettings;
import com.torrotro.xlrelease.domain.utils.IdUtils;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.utils.CiHelper;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;

import io.micrometer.core.annotation.Timed;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SharedConfigurationService {
    /**
     * Compared with the runnerType metadata entry of a RemoteJobRunner during delete.
     */
    private static final String RUNNER_TYPE_DIGITAL_AI = "digital.ai";
    private static final String RUNNER_TYPE_METADATA_KEY = "runnerType";

    private CiIdService ciIdService;
    private ConfigurationRepository configurationRepository;
    private XLReleaseEventBus eventBus;
    private PermissionChecker permissions;

    @Autowired
    public SharedConfigurationService(CiIdService ciIdService, ConfigurationRepository configurationRepository, XLReleaseEventBus eventBus
            , PermissionChecker permissions) {
        this.ciIdService = ciIdService;
        this.configurationRepository = configurationRepository;
        this.eventBus = eventBus;
        this.permissions = permissions;
    }

    @Timed
    public boolean exists(String configurationInstanceId) {
        return configurationRepository.exists(configurationInstanceId);
    }

    @Timed
    public List<Configuration> findByIds(List<String> configurationIds) {
        return configurationRepository.findByIds(configurationIds);
    }

    @Timed
    public Configuration findById(String configurationInstanceId) {
        return configurationRepository.read(configurationInstanceId);
    }

    @Timed
    public List<Configuration> findAll() {
        // The same query as searchByTypeAndTitle, using the base Configuration type with no title
        // or folder filter.
        return configurationRepository.findAllByTypeAndTitle(Type.valueOf(Configuration.class), null, null, false);
    }

    @Timed
    public List<Configuration> searchByTypeInCurrentTenant(Type configurationType) {
        return configurationRepository.findAllByTypeInCurrentTenant(configurationType);
    }

    @Timed
    public List<Configuration> searchByTypeAndTitle(Type configurationType, String title) {
        return configurationRepository.findAllByTypeAndTitle(configurationType, title, null, false);
    }

    @Timed
    public List<Configuration> searchByTypeAndTitle(Type configurationType, String title, String folderId, boolean folderOnly) {
        return configurationRepository.findAllByTypeAndTitle(configurationType, title, folderId, folderOnly);
    }

    @Timed
    public List<Configuration> searchByTypeAndFolderTree(Type configurationType, String folderId) {
        return configurationRepository.findAllByTypeAndFolderTree(configurationType, folderId);
    }

    @Timed
    public List<Descriptor> findAllConfigurationDescriptors() {
        Type configurationType = Type.valueOf(Configuration.class);
        // Collects every registered subtype of Configuration and keeps only those whose descriptor
        // is not virtual.
        Collection<Type> allTypes = DescriptorRegistry.getSubtypes(configurationType);
        return allTypes.stream()
                .filter(type -> !type.getDescriptor().isVirtual())
                .map(Type::getDescriptor)
                .collect(Collectors.toList());
    }

    @Timed
    public Configuration update(String configurationInstanceId, Configuration configuration) {
        // The stored original is read before anything changes so it can be passed to the password
        // step. That step gets Optional.of(original) here but Optional.empty() in create and
        // duplicate.
        Configuration original = findById(configurationInstanceId);
        // The path id always wins over any id carried in the request body.
        configuration.setId(configurationInstanceId);
        // Only RemoteRunnerRegistrySettings get missing nested ids generated before saving.
        if (configuration instanceof RemoteRunnerRegistrySettings) IdUtils.createMissingNestedIds(configuration);

        CiHelper.fixUpInternalReferences(configuration);

        PasswordVerificationUtils.replacePasswordPropertiesInCiIfNeededJava(Optional.of(original), configuration);

        configurationRepository.update(configuration);
        // The event is published only after the repository update returns; if the update throws,
        // no event goes out.
        eventBus.publish(new ConfigurationUpdatedEvent(configuration));
        return configuration;
    }

    @Timed
    public Configuration create(Configuration configuration) {
        // Any id supplied by the caller is replaced with a freshly generated one.
        configuration.setId(getUniqueId(Ids.CUSTOM_CONFIGURATION_ROOT));

        CiHelper.fixUpInternalReferences(configuration);

        PasswordVerificationUtils.replacePasswordPropertiesInCiIfNeededJava(Optional.empty(), configuration);

        configurationRepository.create(configuration);
        eventBus.publish(new ConfigurationCreatedEvent(configuration));
        return configuration;
    }

    @Timed
    public void delete(String configurationInstanceId) {
        // Read before deleting so the restriction check can inspect it and the deleted event can
        // carry it.
        Configuration conf = configurationRepository.read(configurationInstanceId);
        // A PermissionDeniedException here aborts before anything is removed or published.
        checkSaasDeleteRestriction(conf);
        configurationRepository.delete(configurationInstanceId);
        eventBus.publish(new ConfigurationDeletedEvent(conf));
    }

    private void checkSaasDeleteRestriction(Configuration conf) {
        if (conf instanceof RemoteJobRunner runnerConf) {
            checkSaasRunnerDeleteRestriction(runnerConf);
        }
    }

    /**
     * Admins skip the check. For a non-admin, metadata {runnerType: RUNNER_TYPE_DIGITAL_AI} is
     * denied, while null metadata, a missing key or any other value leaves runnerType unequal and
     * allows the delete.
     */
    private void checkSaasRunnerDeleteRestriction(RemoteJobRunner runner) {
        if (permissions.hasGlobalPermission(PlatformPermissions.ADMIN)) {
            return;
        }

        Map<String, String> metadata = runner.getMetadata();
        String runnerType = (metadata != null) ? metadata.get(RUNNER_TYPE_METADATA_KEY) : null;

        if (RUNNER_TYPE_DIGITAL_AI.equals(runnerType)) {
            throw new PermissionDeniedException("Deleting a Digital.ai runner is not allowed.");
        }
    }

    @Timed
    public Configuration duplicate(Configuration source) {
        // copy of the properties
        Configuration copy = CiCloneHelper.cloneCi(source);

        // The copy gets a new id, and its title gains a suffix: a source titled "Build server"
        // becomes "Build server copy".
        copy.setId(getUniqueId(Ids.CUSTOM_CONFIGURATION_ROOT));
        copy.setTitle(source.getTitle() + " copy");

        // clear @Password fields
        CiHelper.forFields(copy, (pd -> pd.isPassword()), (ci, pd) -> pd.set(ci, null));

        if (copy instanceof RemoteRunnerRegistrySettings) {
            RemoteRunnerRegistrySettings settings = (RemoteRunnerRegistrySettings) copy;
            // Docker auth entries are cleared in place when present, in the same way as the
            // password fields.
            if (settings.getDockerAuth() != null) {
                settings.getDockerAuth().clear();
            }
        }

        // clear other fields
        clearPropertyByName(copy, "username");
        // A name with no matching property on the copy's type is simply skipped.
        clearPropertyByName(copy, "proxyUsername");
        clearPropertyByName(copy, "clientId");

        CiHelper.fixUpInternalReferences(copy);

        PasswordVerificationUtils.replacePasswordPropertiesInCiIfNeededJava(Optional.empty(), copy);

        configurationRepository.create(copy);
        eventBus.publish(new ConfigurationCreatedEvent(copy));
        return copy;
    }

    /**
     * Matches property descriptors by exact name and sets each match to null on the given
     * configuration.
     */
    private void clearPropertyByName(Configuration configuration, String propertyName) {
        configuration.getType().getDescriptor().getPropertyDescriptors().stream()
            .filter(pd -> pd.getName().equals(propertyName))
            .forEach(pd -> pd.set(configuration, null));
    }

    /**
     * Ids are always generated for the base Configuration type, whatever the concrete subtype.
     */
    private String getUniqueId(String parentId) {
        return ciIdService.getUniqueId(Type.valueOf(Configuration.class), parentId);
    }

    public String getAllMappedReferences(String configurationId) {
        return configurationRepository.getAllMappedReferences(configurationId);
    }

    /**
     * Loads the configuration by id and applies the same rules as the overload below.
     */
    public void checkEditConfigurationPermissions(String configurationId) {
        Configuration configuration = findById(configurationId);
        checkEditConfigurationPermissions(configuration);

    }

    /**
     * Without a folder, runner types need EDIT_RUNNER and all other types need ADMIN. With a
     * folder, EDIT_FOLDER_CONFIGURATION is checked against that folder's id.
     */
    public void checkEditConfigurationPermissions(Configuration configuration) {
        if (configuration.getFolderId() == null) {
            if (configuration.getType().instanceOf(Type.valueOf(RemoteJobRunner.class))) {
                permissions.check(XLReleasePermissions.EDIT_RUNNER);
            } else {
                permissions.check(PlatformPermissions.ADMIN);
            }
        } else {
            permissions.check(XLReleasePermissions.EDIT_FOLDER_CONFIGURATION, configuration.getFolderId());
        }
    }

    /**
     * Applies only to scripted authentication. A null id is treated as a create and is always
     * checked, while an update is checked only when hasScriptChanged() reports a change.
     */
    public void checkCreateEditScriptPermission(Configuration configuration, String configurationId) {
        if (isJythonScriptAuth(configuration)) {
            if (configurationId == null || hasScriptChanged(configuration, configurationId)) {
                permissions.check(XLReleasePermissions.CREATE_EDIT_SCRIPT);
            }
        }
    }

    private boolean hasScriptChanged(Configuration configuration, String configurationId) {
        if (!exists(configurationId)) {
            return false;
        }
        final Configuration original = findById(configurationId);

        // Switching a stored non-scripted configuration to scripted authentication counts as a
        // change.
        if (!isJythonScriptAuth(original)) {
            return true;
        }

        // Objects.equals treats two null scripts as equal, so that case needs no permission.
        return !Objects.equals(getAuthenticationScript(original), getAuthenticationScript(configuration));
    }

    /**
     * Recognizes two forms: an "authentication" property holding a
     * ScriptedAuthenticationConfiguration, or the configuration itself being one. Null returns
     * false.
     */
    private boolean isJythonScriptAuth(Configuration configuration) {
        if(configuration == null) {
            return false;
        }
        if (configuration.hasProperty(AUTHENTICATION)
                && configuration.getProperty(AUTHENTICATION) instanceof ScriptedAuthenticationConfiguration) {
            return true;
        }
        if(configuration instanceof ScriptedAuthenticationConfiguration) {
            return true;
        }
        return false;
    }

    /**
     * Reads the script from the same two forms, in the same order as isJythonScriptAuth(), and
     * returns null when neither applies.
     */
    private String getAuthenticationScript(Configuration configuration) {
        if(configuration == null) {
            return null;
        }

        if(configuration.hasProperty(AUTHENTICATION)
                && configuration.getProperty(AUTHENTICATION) instanceof ScriptedAuthenticationConfiguration) {

            ScriptedAuthenticationConfiguration scriptedAuthenticationConfiguration = (ScriptedAuthenticationConfiguration) configuration.getProperty(AUTHENTICATION);

            return scriptedAuthenticationConfiguration.getAuthenticationScript();
        }

        if(configuration instanceof ScriptedAuthenticationConfiguration) {
            final ScriptedAuthenticationConfiguration authenticationConfiguration = (ScriptedAuthenticationConfiguration) configuration;
            return authenticationConfiguration.getAuthenticationScript();
        }

        return null;
    }

    /**
     * Property name shared by isJythonScriptAuth() and getAuthenticationScript().
     */
    private static final String AUTHENTICATION = "authentication";
}
