/*
 * Sends each read to the configuration repository and refuses searching under a parent and every
 * write by throwing the UnsupportedOperationException that readOnly builds. No state is kept
 * beyond the wrapped repository.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.repository.ConfigurationRepository;

import java.util.List;

/**
 * The configuration repository as the read-only Repository that {@link CiJsonStorage#fromJson}
 * resolves references with: a stored CI that refers to a shared configuration or settings item
 * gets it from here.
 */
public class ConfigurationReferences implements Repository {
    private final ConfigurationRepository configurations;

    public ConfigurationReferences(ConfigurationRepository configurations) {
        this.configurations = configurations;
    }

    @Override
    public boolean exists(String id) {
        return configurations.exists(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> T read(String id) {
        // The cast is unchecked, so asking for the wrong type surfaces as a ClassCastException
        // only where the caller stores the result.
        return (T) configurations.read(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> List<T> read(List<String> ids, Integer depth) {
        // The depth is not passed on: findByIds gets only the ids, so the depth asked for has no
        // effect on what comes back.
        return (List<T>) configurations.findByIds(ids);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> List<T> search(Type type) {
        return (List<T>) configurations.findAllByType(type);
    }

    @Override
    public <T extends ConfigurationItem> List<T> search(Type type, String parent) {
        // Unlike the type-wide search above, a search under a parent is refused like the writes.
        throw readOnly();
    }

    @Override
    @SafeVarargs
    public final <T extends ConfigurationItem> void create(T... entities) {
        throw readOnly();
    }

    @Override
    @SafeVarargs
    public final <T extends ConfigurationItem> void update(T... entities) {
        throw readOnly();
    }

    @Override
    @SafeVarargs
    public final <T extends ConfigurationItem> void createOrUpdate(T... entities) {
        throw readOnly();
    }

    @Override
    public void delete(String... ids) {
        throw readOnly();
    }

    @Override
    public void move(String id, String newId) {
        throw readOnly();
    }

    @Override
    public void rename(String id, String newName) {
        throw readOnly();
    }

    /**
     * Returns the exception rather than throwing it, so each method can end in its own throw
     * statement and need no return value.
     */
    private static UnsupportedOperationException readOnly() {
        return new UnsupportedOperationException("Only reads of configurations are possible here");
    }
}
