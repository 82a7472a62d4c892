/*
 * Stand-in for the maker's type-system root interface, which cannot be had here.
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.reflect.Type;

public interface ConfigurationItem {
    String getId();

    void setId(String id);

    Type getType();

    /** The last segment of the id. */
    String getName();

    <T> T getProperty(String name);

    void setProperty(String name, Object value);

    boolean hasProperty(String name);
}
