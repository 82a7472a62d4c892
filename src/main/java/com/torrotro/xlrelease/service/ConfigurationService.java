package com.torrotro.xlrelease.service;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.configuration.CustomLogoSettings;
import com.torrotro.xlrelease.configuration.FeatureSettings;
import com.torrotro.xlrelease.configuration.ThemeSettings;
import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.BaseConfiguration;
import com.torrotro.xlrelease.domain.BaseSettings;
import com.torrotro.xlrelease.domain.events.ConfigurationCreatedEvent;
import com.torrotro.xlrelease.domain.events.ConfigurationDeletedEvent;
import com.torrotro.xlrelease.domain.events.ConfigurationUpdatedEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * The settings of the server and the other items kept under Configuration. Each settings type
 * has one item, {@code Configuration/settings/<type name>}; a settings item never saved reads as
 * a new one with the type's defaults.
 */
@Service
@IsTransactional
public class ConfigurationService {
    static final String SETTINGS_ROOT = "Configuration/settings/";
    static final String FEATURES_ROOT = "Configuration/features/";

    private final ConfigurationRepository configurationRepository;
    private final XLReleaseEventBus eventBus;

    public ConfigurationService(ConfigurationRepository configurationRepository, XLReleaseEventBus eventBus) {
        this.configurationRepository = configurationRepository;
        this.eventBus = eventBus;
    }

    /**
     * The item with the id; for the id of a settings type that was never saved, a new item of
     * that type with its defaults.
     *
     * @throws NotFoundException when there is no such item
     */
    public BaseConfiguration read(String id) {
        if (configurationRepository.exists(id)) {
            return configurationRepository.read(id);
        }
        return defaultSettings(id).orElseThrow(() -> new NotFoundException("Configuration %s not found", id));
    }

    /**
     * Stores the item under the id, creating it or replacing the stored one; passwords sent back
     * masked keep their stored values. Publishes the created or updated event.
     */
    public BaseConfiguration createOrUpdate(String id, BaseConfiguration ci) {
        checkArgument(id != null && !id.isEmpty(), "A configuration item needs an id");
        ci.setId(id);
        if (configurationRepository.exists(id)) {
            BaseConfiguration original = configurationRepository.read(id);
            PasswordVerificationUtils.replacePasswordPropertiesInCiIfNeededJava(Optional.of(original), ci);
            BaseConfiguration updated = configurationRepository.update(ci);
            eventBus.publish(new ConfigurationUpdatedEvent(updated));
            return updated;
        }
        PasswordVerificationUtils.replacePasswordPropertiesInCiIfNeededJava(Optional.empty(), ci);
        configurationRepository.create(ci);
        eventBus.publish(new ConfigurationCreatedEvent(ci));
        return ci;
    }

    /** As {@link #createOrUpdate(String, BaseConfiguration)}, under the item's own id. */
    public BaseConfiguration createOrUpdate(BaseConfiguration ci) {
        return createOrUpdate(ci.getId(), ci);
    }

    /**
     * Deletes the item and publishes the deleted event.
     *
     * @throws NotFoundException when there is no item with the id
     */
    public void delete(String id) {
        BaseConfiguration deleted = configurationRepository.read(id);
        configurationRepository.delete(id);
        eventBus.publish(new ConfigurationDeletedEvent(deleted));
    }

    /** The settings of every settings type, stored or with the defaults, by type name. */
    public List<BaseSettings> getSystemSettings() {
        return DescriptorRegistry.getSubtypes(Type.valueOf(BaseSettings.class)).stream()
                .map(Type::getDescriptor)
                .filter(descriptor -> !descriptor.isVirtual())
                .sorted(Comparator.comparing(descriptor -> descriptor.getType().toString()))
                .map(descriptor -> (BaseSettings) read(settingsId(descriptor)))
                .toList();
    }

    /** Stores each settings item under the id of its type. */
    public void saveSettings(List<BaseSettings> settings) {
        settings.forEach(item -> createOrUpdate(settingsId(item.getType().getDescriptor()), item));
    }

    /** The settings of the feature type (a type name such as "xlrelease.CustomScriptTaskSettings"), stored or with the defaults. */
    public FeatureSettings getFeatureSettings(String type) {
        Type featureType = Type.valueOf(type);
        checkArgument(featureType.exists() && featureType.instanceOf(Type.valueOf(FeatureSettings.class)), "%s is not a feature settings type", type);
        String id = FEATURES_ROOT + featureType.getName();
        if (configurationRepository.exists(id)) {
            return configurationRepository.read(id);
        }
        return featureType.getDescriptor().newInstance(id);
    }

    /** The settings of every feature type, stored or with the defaults, by type name. */
    public List<FeatureSettings> getFeatureSettings() {
        return DescriptorRegistry.getSubtypes(Type.valueOf(FeatureSettings.class)).stream()
                .map(Type::getDescriptor)
                .filter(descriptor -> !descriptor.isVirtual())
                .map(descriptor -> descriptor.getType().toString())
                .sorted()
                .map(this::getFeatureSettings)
                .toList();
    }

    /** Stores each feature settings item under the id of its type. */
    public void saveFeatureSettings(List<FeatureSettings> features) {
        features.forEach(item -> createOrUpdate(FEATURES_ROOT + item.getType().getName(), item));
    }

    public ThemeSettings getThemeSettings() {
        return (ThemeSettings) read(SETTINGS_ROOT + "ThemeSettings");
    }

    /** Stores the custom logo (all its fields empty when there is none). */
    public CustomLogoSettings saveCustomLogo(CustomLogoSettings customLogoSettings) {
        return (CustomLogoSettings) createOrUpdate(SETTINGS_ROOT + "CustomLogoSettings", customLogoSettings);
    }

    private static String settingsId(Descriptor descriptor) {
        return SETTINGS_ROOT + descriptor.getType().getName();
    }

    private static Optional<BaseConfiguration> defaultSettings(String id) {
        if (id == null || !id.startsWith(SETTINGS_ROOT) || id.indexOf('/', SETTINGS_ROOT.length()) >= 0) {
            return Optional.empty();
        }
        Type type = Type.valueOf(Type.valueOf(BaseSettings.class).getPrefix() + "." + id.substring(SETTINGS_ROOT.length()));
        if (!type.exists() || type.getDescriptor().isVirtual() || !type.instanceOf(Type.valueOf(BaseSettings.class))) {
            return Optional.empty();
        }
        return Optional.of(type.getDescriptor().newInstance(id));
    }
}
