/*
 * Wraps a Repository so that reads of ids it lacks go to the shared configurations. exists and the
 * single-id read ask the wrapped repository first and otherwise call configuration. configuration
 * treats the id either as a portable type:title reference, searched with the folder id taken at
 * construction, or as a plain configuration id. Every other operation throws
 * UnsupportedOperationException.
 */
package com.torrotro.deployit.plumbing.serialization;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.repository.ConfigurationRepository;

import java.util.List;

/**
 * Reads from a repository, else from the shared configurations (see
 * ConfigurationItemReferenceResolver); only for reading references.
 */
class FallbackRepository implements Repository {
    private final Repository repository;
    private final ConfigurationRepository configurationRepository;
    private final String folderId;

    FallbackRepository(Repository repository, ConfigurationRepository configurationRepository, ResolutionContext context) {
        this.repository = repository;
        this.configurationRepository = configurationRepository;
        // A null context leaves folderId null, which makes configuration use the type-and-title
        // search instead of the folder-tree search.
        this.folderId = context == null ? null : context.folderId();
    }

    @Override
    public boolean exists(String id) {
        // A null wrapped repository is skipped, and a null configuration repository makes
        // configuration answer null, so with both null every id is reported missing.
        return (repository != null && repository.exists(id)) || configuration(id) != null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> T read(String id) {
        // exists is asked before read so that an id the wrapped repository lacks falls through to
        // the configurations; an id found in neither place yields null.
        return repository != null && repository.exists(id) ? repository.read(id) : (T) configuration(id);
    }

    private Configuration configuration(String id) {
        if (configurationRepository == null || id == null) {
            return null;
        }
        // parse answers none for a null id or one without a known configuration type before the
        // separator, so only ids of that form take the portable branch.
        var portable = PortableConfigurationReference.parse(id);
        if (portable.nonEmpty()) {
            Type type = portable.get().type();
            // With a folder, every configuration of the type in the folder tree is loaded and the
            // title is matched below; without one, the repository is asked by type and title
            // directly.
            List<Configuration> candidates = folderId == null
                    ? configurationRepository.findAllByTypeAndTitle(type, portable.get().title(), null, true)
                    : configurationRepository.findAllByTypeAndFolderTree(type, folderId);
            // Titles must be equal exactly; with several matches the first in the repository's
            // order wins, and none gives null.
            return candidates.stream().filter(c -> portable.get().title().equals(c.getTitle())).findFirst().orElse(null);
        }
        // A plain id is checked with exists before read, so an unknown id gives null.
        return configurationRepository.exists(id) ? configurationRepository.read(id) : null;
    }

    @Override
    public <T extends ConfigurationItem> List<T> read(List<String> ids, Integer depth) {
        // The batch read throws like every operation below.
        throw new UnsupportedOperationException();
    }

    @Override
    @SafeVarargs
    public final <T extends ConfigurationItem> void create(T... entities) {
        throw new UnsupportedOperationException();
    }

    @Override
    @SafeVarargs
    public final <T extends ConfigurationItem> void update(T... entities) {
        throw new UnsupportedOperationException();
    }

    @Override
    @SafeVarargs
    public final <T extends ConfigurationItem> void createOrUpdate(T... entities) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void delete(String... ids) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void move(String id, String newId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void rename(String id, String newName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T extends ConfigurationItem> List<T> search(Type type) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T extends ConfigurationItem> List<T> search(Type type, String parent) {
        throw new UnsupportedOperationException();
    }
}
