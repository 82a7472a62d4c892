/*
 * Stand-in for the maker's type-system base class, which cannot be had here: id, type from the
 * class, property access through the descriptor, the optimistic-lock token and the audit data.
 */
package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;

@Metadata(virtual = true, description = "The base of all configuration items.")
public class BaseConfigurationItem implements ConfigurationItem {
    protected String id;
    private String $token;
    private CiAttributes $ciAttributes = new CiAttributes(null, null, null, null, null);

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public Type getType() {
        return Type.valueOf(getClass());
    }

    @Override
    public String getName() {
        return id == null ? null : id.substring(id.lastIndexOf('/') + 1);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String name) {
        return (T) descriptor(name).get(this);
    }

    @Override
    public void setProperty(String name, Object value) {
        descriptor(name).set(this, value);
    }

    @Override
    public boolean hasProperty(String name) {
        return getType().getDescriptor().getPropertyDescriptor(name) != null;
    }

    private PropertyDescriptor descriptor(String name) {
        PropertyDescriptor propertyDescriptor = getType().getDescriptor().getPropertyDescriptor(name);
        if (propertyDescriptor == null) {
            throw new IllegalArgumentException("Type " + getType() + " has no property " + name);
        }
        return propertyDescriptor;
    }

    public String get$token() {
        return $token;
    }

    public void set$token(String token) {
        this.$token = token;
    }

    public CiAttributes get$ciAttributes() {
        return $ciAttributes;
    }

    public void set$ciAttributes(CiAttributes ciAttributes) {
        this.$ciAttributes = ciAttributes;
    }

    @Override
    public String toString() {
        return getType() + "[" + id + "]";
    }
}
