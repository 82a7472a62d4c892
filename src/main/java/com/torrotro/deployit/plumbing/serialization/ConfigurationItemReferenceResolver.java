package com.torrotro.deployit.plumbing.serialization;

import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * For CI converters: references read that the given repository does not hold are bound to the
 * shared configurations, by id or by portable reference (type and title, searched in the folder of
 * the resolution context and its parents, else among those of the whole server).
 */
public interface ConfigurationItemReferenceResolver {

    ConfigurationRepository getConfigurationRepository();

    ResolutionContext getResolutionContext();

    /**
     * Runs the converter's own resolution with the fallback. The converters override
     * resolveReferences to come here, so that one is called past the override.
     */
    default void resolveReferencesWithFallback(Repository repository) {
        Repository withFallback = new FallbackRepository(repository, getConfigurationRepository(), getResolutionContext());
        try {
            MethodHandles.privateLookupIn(ConfigurationItemConverter.class, MethodHandles.lookup())
                    .findSpecial(ConfigurationItemConverter.class, "resolveReferences", MethodType.methodType(void.class, Repository.class),
                            ConfigurationItemConverter.class)
                    .invoke((ConfigurationItemConverter) this, withFallback);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }
}
