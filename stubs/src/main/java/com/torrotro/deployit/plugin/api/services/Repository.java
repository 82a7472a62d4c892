/*
 * Stand-in for the maker's CI repository interface, which cannot be had here.
 */
package com.torrotro.deployit.plugin.api.services;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

public interface Repository {
    boolean exists(String id);

    <T extends ConfigurationItem> T read(String id);

    <T extends ConfigurationItem> List<T> read(List<String> ids, Integer depth);

    <T extends ConfigurationItem> void create(T... entities);

    <T extends ConfigurationItem> void update(T... entities);

    <T extends ConfigurationItem> void createOrUpdate(T... entities);

    void delete(String... ids);

    void move(String id, String newId);

    void rename(String id, String newName);

    <T extends ConfigurationItem> List<T> search(Type type);

    <T extends ConfigurationItem> List<T> search(Type type, String parent);
}
