/*
 * Holds a configuration item in loose form for subclasses. The id, type name and title are kept as
 * text, and the remaining properties go in a map that keeps insertion order.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A configuration item as id, type, title and a map of its other properties.
 */
public abstract class BaseConfigurationItemView {
    private String id;
    private String type;
    private String title;
    private Map<String, Object> properties = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * The given map is copied, so later changes to the caller's map don't show here, and a null
     * map becomes an empty one. getProperties, by contrast, returns the live map.
     */
    public void setProperties(Map<String, Object> properties) {
        this.properties = properties == null ? new LinkedHashMap<>() : new LinkedHashMap<>(properties);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    /**
     * Resolves the stored type name through Type.valueOf on each call.
     */
    public Type type() {
        return Type.valueOf(type);
    }
}
