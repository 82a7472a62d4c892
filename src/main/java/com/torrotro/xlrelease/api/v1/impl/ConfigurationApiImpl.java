/*
 * Serves global variables, shared configurations and the system message settings through
 * ConfigurationApi, handing storage and lookup to the injected services and repository. Each write
 * checks permissions and, for configurations, validates runner capabilities before the service
 * that stores the change is called, so a failing check leaves nothing stored. The three search
 * methods null out every password-flagged property on each returned item before handing the list
 * back. Shorter overloads forward to the fullest variant, so behaviour changes belong there.
 */
package com.torrotro.xlrelease.api.v1.impl;

import com.google.common.base.Strings;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.ItemConflictException;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlrelease.api.v1.ConfigurationApi;
import com.torrotro.xlrelease.api.v1.VariableComponent;
import com.torrotro.xlrelease.configuration.SystemMessageSettings;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.runner.RunnerCapabilityValidator;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.ExternalVariableService;
import com.torrotro.xlrelease.service.SharedConfigurationService;
import com.torrotro.xlrelease.service.SharedConfigurationStatusService;
import com.torrotro.xlrelease.service.VariableService;
import com.torrotro.xlrelease.utils.CiHelper;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.views.ConfigurationView;
import com.torrotro.xlrelease.views.SharedConfigurationStatusResponse;
import com.torrotro.xlrelease.views.converters.ConfigurationItemViewConverter;

import io.micrometer.core.annotation.Timed;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class ConfigurationApiImpl implements ConfigurationApi {

    /**
     * These fields stay null when the no-argument constructor is used, and every method
     * dereferences at least one of them, so only the autowired constructor yields a working
     * instance.
     */
    private SharedConfigurationService sharedConfigurationService;
    private PermissionChecker permissions;
    private VariableService variableService;
    private ConfigurationRepository configurationRepository;
    private ConfigurationItemViewConverter configurationViewConverter;
    private SharedConfigurationStatusService sharedConfigurationStatusService;
    private ExternalVariableService externalVariableService;
    private VariableComponent variableComponent;

    @Autowired
    public ConfigurationApiImpl(PermissionChecker permissions,
                                VariableService variableService,
                                SharedConfigurationService sharedConfigurationService,
                                ConfigurationRepository configurationRepository,
                                ConfigurationItemViewConverter configurationViewConverter,
                                SharedConfigurationStatusService sharedConfigurationStatusService,
                                ExternalVariableService externalVariableService,
                                VariableComponent variableComponent) {
        this.permissions = permissions;
        this.variableService = variableService;
        this.sharedConfigurationService = sharedConfigurationService;
        this.configurationRepository = configurationRepository;
        this.configurationViewConverter = configurationViewConverter;
        this.sharedConfigurationStatusService = sharedConfigurationStatusService;
        this.externalVariableService = externalVariableService;
        this.variableComponent = variableComponent;
    }

    public ConfigurationApiImpl() {
    }

    @Timed
    @Override
    public List<Variable> getGlobalVariables() {
        return variableService.findGlobalVariablesOrEmpty().getVariables();
    }

    @Timed
    @Override
    public Map<String, String> getGlobalVariableValues() {
        return VariableHelper.getVariableValuesAsStrings(variableService.findGlobalVariablesOrEmpty().getVariables());
    }

    @Timed
    @Override
    public Variable getGlobalVariable(final String variableId) {
        return variableService.findById(variableId);
    }


    @Timed
    @Override
    public Variable addGlobalVariable(com.torrotro.xlrelease.api.v1.forms.Variable variable) {
        // This runs before any validation, so a caller without EDIT_GLOBAL_VARIABLES gets the
        // permission failure even when the form is malformed.
        permissions.check(XLReleasePermissions.EDIT_GLOBAL_VARIABLES);

        // Only a null or "" key is rejected here; a key of blanks such as " " passes this check.
        Checks.checkArgument(!Strings.isNullOrEmpty(variable.getKey()), "Variable must have a 'key' field");

        // The external value is checked before the duplicate-key lookup, so a bad external
        // reference fails first even when the key is also taken.
        externalVariableService.checkExistsAndCorrectType(variable.getExternalVariableValue());
        // Existing global variables are indexed by key; adding key "env" when "env" already exists
        // throws ItemConflictException with the key filled into the %s placeholder.
        if (variableService.findGlobalVariablesOrEmpty().getVariablesByKeys().containsKey(variable.getKey())) {
            throw new ItemConflictException("A global variable already exists by key [%s]", variable.getKey());
        }

        // The form is converted to a release variable first, and the variable the service returns
        // is what the caller receives.
        return variableService.addGlobalVariable(variable.toReleaseVariable());
    }

    @Timed
    @Override
    public Variable updateGlobalVariable(String variableId, final Variable variable) {
        // The path id overwrites whatever id the body carried and mutates the caller's object; a
        // body with id X sent to path id Y is checked and updated as Y.
        variable.setId(variableId);
        // The id check runs before the permission check, so a non-global id yields a conflict even
        // for callers lacking EDIT_GLOBAL_VARIABLES.
        if (!VariableHelper.isGlobalVariableId(variable.getId())) {
            throw new ItemConflictException("Variable id [%s] doesn't belong to the global variable", variable.getId());
        }
        permissions.check(XLReleasePermissions.EDIT_GLOBAL_VARIABLES);

        return variableService.updateGlobalVariable(variable);
    }

    @Timed
    @Override
    public Variable updateGlobalVariable(Variable variable) {
        // Forwards the body's own id, so the setId in the two-argument variant reassigns the same
        // value.
        return updateGlobalVariable(variable.getId(), variable);
    }

    @Timed
    @Override
    public void deleteGlobalVariable(String variableId) {
        permissions.check(XLReleasePermissions.EDIT_GLOBAL_VARIABLES);
        // The looked-up variable is discarded; the lookup runs before the delete so that any
        // failure it raises stops the deletion.
        variableService.findById(variableId);
        variableService.deleteGlobalVariable(variableId);
    }

    @Timed
    @Override
    public Collection<Object> getGlobalVariablePossibleValues(final String variableId) {
        // Goes through getGlobalVariable, so the same lookup by id feeds the possible-values
        // computation.
        return variableComponent.getVariablePossibleValues(getGlobalVariable(variableId));
    }


    @Timed
    @Override
    public List<? extends ConfigurationItem> searchByTypeAndTitle(final String configurationType, final String title) {
        // A null folder id and folderOnly false are passed, so this overload adds no folder
        // restriction of its own.
        return searchByTypeAndTitle(configurationType, title, null, false);
    }

    @Timed
    @Override
    public List<? extends ConfigurationItem> searchByTypeAndTitle(final String configurationType,
                                                                  final String title, final String folderId) {
        return searchByTypeAndTitle(configurationType, title, folderId, false);
    }

    @Timed
    @Override
    public List<Configuration> searchByTypeAndTitle(String configurationType, String title, String folderId, boolean folderOnly) {
        List<Configuration> items = sharedConfigurationService.searchByTypeAndTitle(Type.valueOf(configurationType), title, folderId, folderOnly);
        // Each returned item is changed in place: CiHelper.forFields visits the properties whose
        // descriptor reports isPassword and sets each one to null on that item.
        items.forEach(item -> CiHelper.forFields(item, PropertyDescriptor::isPassword, (ci, pd) -> pd.set(ci, null)));
        return items;
    }

    @Timed
    @Override
    public List<Configuration> searchByTypeAndFolderTree(String configurationType, String folderId) {
        List<Configuration> items = sharedConfigurationService.searchByTypeAndFolderTree(Type.valueOf(configurationType), folderId);
        // Same in-place password nulling as the title search, applied to items from the folder
        // tree.
        items.forEach(item -> CiHelper.forFields(item, PropertyDescriptor::isPassword, (ci, pd) -> pd.set(ci, null)));
        return items;
    }

    @Timed
    @Override
    public List<Configuration> searchByTypeInCurrentTenant(String configurationType) {
        List<Configuration> items = sharedConfigurationService.searchByTypeInCurrentTenant(Type.valueOf(configurationType));
        // Same in-place password nulling, applied to items found for the current tenant.
        items.forEach(item -> CiHelper.forFields(item, PropertyDescriptor::isPassword, (ci, pd) -> pd.set(ci, null)));
        return items;
    }

    @Timed
    @Override
    public List<Configuration> getConfigurations(List<String> configurationIds) {
        return sharedConfigurationService.findByIds(configurationIds);
    }

    @Timed
    @Override
    public Configuration getConfiguration(String configurationId) {
        return sharedConfigurationService.findById(configurationId);
    }

    @Timed
    @Override
    public Configuration addConfiguration(Configuration configuration) {
        // Order is edit permission, script permission, capability validation, then create; null as
        // the second argument marks that there is no stored configuration id yet.
        sharedConfigurationService.checkEditConfigurationPermissions(configuration);
        sharedConfigurationService.checkCreateEditScriptPermission(configuration, null);
        checkAndValidateCapabilities(configuration);

        return sharedConfigurationService.create(configuration);
    }

    @Timed
    @Override
    public Configuration updateConfiguration(String configurationId, Configuration configuration) {
        // Unlike create, the edit permission is checked by id, i.e. against the stored
        // configuration rather than the submitted body, while the script check gets both.
        sharedConfigurationService.checkEditConfigurationPermissions(configurationId);
        sharedConfigurationService.checkCreateEditScriptPermission(configuration, configurationId);
        checkAndValidateCapabilities(configuration);

        return sharedConfigurationService.update(configurationId, configuration);
    }

    @Timed
    @Override
    public Configuration updateConfiguration(Configuration configuration) {
        // Takes the id from the body, so a body without an id reaches the two-argument variant
        // with a null id.
        return updateConfiguration(configuration.getId(), configuration);
    }

    @Timed
    @Override
    public void deleteConfiguration(String configurationId) {
        sharedConfigurationService.checkEditConfigurationPermissions(configurationId);

        sharedConfigurationService.delete(configurationId);
    }


    @Override
    @Timed
    public SystemMessageSettings getSystemMessage() {
        // Reads a fixed repository id and casts the result; an item of another type stored there
        // would make the cast throw ClassCastException.
        return (SystemMessageSettings) configurationRepository.read("Configuration/settings/SystemMessageSettings");
    }

    @Override
    @Timed
    public SystemMessageSettings updateSystemMessage(final SystemMessageSettings systemMessageSettings) {
        // Changing the message requires ADMIN, while reading it above has no permission check.
        permissions.check(PlatformPermissions.ADMIN);
        return configurationRepository.update(systemMessageSettings);
    }

    @Override
    @Timed
    public SharedConfigurationStatusResponse checkStatus(final ConfigurationView configurationView) {
        // The view is converted to a configuration without being stored, so the status check runs
        // on the unsaved settings the caller submitted.
        Configuration configuration = configurationViewConverter.fromView(configurationView);
        sharedConfigurationService.checkEditConfigurationPermissions(configuration);
        return sharedConfigurationStatusService.checkStatus(configuration);
    }

    @Timed
    @Override
    public SharedConfigurationStatusResponse checkStatus(final String configurationId) {
        // Here the stored configuration is loaded by id and checked as saved.
        Configuration configuration = sharedConfigurationService.findById(configurationId);
        sharedConfigurationService.checkEditConfigurationPermissions(configuration);
        return sharedConfigurationStatusService.checkStatus(configuration);
    }

    @Timed
    @Override
    public Configuration duplicateConfiguration(String configurationId) {
        Configuration source = sharedConfigurationService.findById(configurationId);
        // Duplicating requires edit permission on the source configuration.
        sharedConfigurationService.checkEditConfigurationPermissions(source);
        return sharedConfigurationService.duplicate(source);
    }

    /**
     * Validates only when the "capabilities" property exists, holds a Collection, is non-empty and
     * contains nothing but strings; otherwise it returns silently. For example ["linux", 5] is
     * skipped because 5 is not a String, while ["linux"] goes to RunnerCapabilityValidator, and
     * any message it returns is thrown as IllegalArgumentException, which stops the create or
     * update before storing.
     */
    private void checkAndValidateCapabilities(Configuration configuration) {
        if (!configuration.hasProperty("capabilities")) {
            return;
        }
        Object property = configuration.getProperty("capabilities");
        if (property instanceof Collection) {
            Collection<?> capabilities = (Collection<?>) property;
            // allMatch is true for an empty stream, which is why emptiness is tested separately on
            // the next line.
            boolean isAllString = capabilities.stream().allMatch(String.class::isInstance);
            if (!capabilities.isEmpty() && isAllString) {
                RunnerCapabilityValidator.validateCapabilities(capabilities).ifPresent(message -> {
                    throw new IllegalArgumentException(message);
                });
            }
        }
    }

}
