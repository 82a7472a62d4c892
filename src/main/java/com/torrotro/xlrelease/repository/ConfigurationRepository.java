package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plumbing.serialization.ResolutionContext;
import com.torrotro.xlrelease.domain.BaseConfiguration;
import com.torrotro.xlrelease.domain.Configuration;

import java.util.List;
import java.util.Optional;

/**
 * The shared configurations (ids {@code Configuration/Custom/...}) and the settings
 * ({@code Configuration/settings/<type name>}) of the server. A configuration belongs to the whole
 * server, or to a folder and the folders below it when it has a folder id. Searches by type include
 * the sub-types.
 */
public interface ConfigurationRepository {

    /** @throws com.torrotro.deployit.exception.NotFoundException when there is no item with the id */
    <T extends BaseConfiguration> T read(String id);

    boolean exists(String id);

    <T extends BaseConfiguration> List<T> findAllByType(Type type);

    /**
     * The configurations of the type, with the title when one is given. Without folder id: all of
     * them, or only those of the whole server when folderOnly. With a folder id: those of that
     * folder, and those of the whole server unless folderOnly.
     */
    List<Configuration> findAllByTypeAndTitle(Type type, String title, String folderId, boolean folderOnly);

    /**
     * The configurations of the type that the tenant of the current request sees. Configurations
     * carry no tenant: they all belong to the system tenant, so this is all of them for a user of
     * that tenant and none for another.
     */
    List<Configuration> findAllByTypeInCurrentTenant(Type type);

    /** The configurations of the type usable in the folder: its own, its parent folders' and those of the whole server. */
    List<Configuration> findAllByTypeAndFolderTree(Type type, String folderId);

    /** The configurations with these ids, in that order; ids without a configuration are left out. */
    List<Configuration> findByIds(List<String> ids);

    /**
     * The first configuration of the type (the oldest) found in the folder of the context, else in
     * its parent folders from the nearest up, else among those of the whole server.
     */
    <T extends Configuration> Optional<T> findFirstByType(Type type, ResolutionContext context);

    /** The releases, templates and configurations that refer to the configuration, as a JSON array of {id, title}. */
    String getAllMappedReferences(String configurationId);

    void create(BaseConfiguration ci);

    /** @throws com.torrotro.deployit.exception.NotFoundException when there is no item with the id */
    <T extends BaseConfiguration> T update(T ci);

    void delete(String id);
}
