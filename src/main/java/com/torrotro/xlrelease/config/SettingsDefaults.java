/*
 * At startup, walks every registered subtype of BaseSettings. For each non-virtual one with no
 * item stored at Configuration/settings/<type name>, it creates that item from the type's
 * descriptor. Spring starts it after the lifecycle phase below it, so the repository is ready by
 * then; stopping only clears the running flag.
 */
package com.torrotro.xlrelease.config;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.BaseSettings;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.service.ServiceStarter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

/**
 * Stores every settings type not stored yet, with its type defaults, as
 * {@code Configuration/settings/<type name>}, so each settings item can be read and updated. Runs
 * once the services (and the database initializers) have started.
 */
@Component("settingsDefaults")
public class SettingsDefaults implements SmartLifecycle {
    private static final Logger logger = LoggerFactory.getLogger(SettingsDefaults.class);

    private final ConfigurationRepository configurationRepository;
    private boolean running;

    public SettingsDefaults(ConfigurationRepository configurationRepository) {
        this.configurationRepository = configurationRepository;
    }

    @Override
    public void start() {
        // For example, ArchivingSettings gets the id Configuration/settings/ArchivingSettings.
        for (Type type : DescriptorRegistry.getSubtypes(Type.valueOf(BaseSettings.class))) {
            Descriptor descriptor = type.getDescriptor();
            String id = "Configuration/settings/" + type.getName();
            // Virtual types are skipped. The exists check keeps items already stored, so a restart
            // creates only settings types that are new and never overwrites edited values.
            if (!descriptor.isVirtual() && !configurationRepository.exists(id)) {
                configurationRepository.create(descriptor.newInstance(id));
                logger.info("Stored the default settings {}", id);
            }
        }
        // Set only after the loop, so an exception from create leaves the component marked as not
        // running.
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public int getPhase() {
        // One above the service starter's phase, so SmartLifecycle starts this after it and stops
        // this before it.
        return ServiceStarter.LIFECYCLE_PHASE + 1;
    }
}
