package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

/**
 * A variable of a release, a folder or the server. Texts refer to it as {@code ${key}}; each
 * subclass holds a value of its own type in its {@code value} property.
 * <p>
 * Two variables with the same id are equal, so a copy (a clone, or the variable sent back by a
 * client) finds the stored one in a list.
 */
@Metadata(virtual = true, description = "A variable of a release, a folder or the server.")
public abstract class Variable extends BaseConfigurationItem {
    @Property(required = true, description = "Name of the variable, without ${ and }.")
    protected String key;
    @Property(description = "Text shown where the value is asked for.")
    protected String label;
    @Property(size = Property.Size.LARGE)
    protected String description;
    @Property(defaultValue = "true", description = "The variable must have a value when the release starts.")
    protected boolean requiresValue = true;
    @Property(defaultValue = "true", description = "The value is asked for when a release is created from the template.")
    protected boolean showOnReleaseStart = true;
    @Property(nested = true, description = "Where the values the variable may take come from.")
    protected ValueProviderConfiguration valueProvider;
    /** The folder of a folder variable, null for release and global variables; kept by the store, not serialized. */
    protected String folderId;

    protected Variable() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getRequiresValue() {
        return requiresValue;
    }

    public void setRequiresValue(boolean requiresValue) {
        this.requiresValue = requiresValue;
    }

    public boolean getShowOnReleaseStart() {
        return showOnReleaseStart;
    }

    public void setShowOnReleaseStart(boolean showOnReleaseStart) {
        this.showOnReleaseStart = showOnReleaseStart;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    /** The value provider, whose back reference to this variable is set when it is missing (read from a document). */
    public ValueProviderConfiguration getValueProvider() {
        if (valueProvider != null && valueProvider.getVariable() == null) {
            valueProvider.setVariable(this);
        }
        return valueProvider;
    }

    /** Also makes this variable the one the value provider belongs to. */
    public void setValueProvider(ValueProviderConfiguration valueProvider) {
        this.valueProvider = valueProvider;
        if (valueProvider != null) {
            valueProvider.setVariable(this);
        }
    }

    public abstract Object getValue();

    /**
     * Sets the value from an object of any type, converted to the type of this variable.
     *
     * @throws IllegalArgumentException when the value cannot be converted
     */
    public abstract void setUntypedValue(Object value);

    /** Whether the value can be set as it is, without conversion; null always can. */
    public abstract boolean isValueAssignableFrom(Object value);

    /** The value as text, null when there is none. */
    public String getValueAsString() {
        Object value = getValue();
        return value == null ? null : String.valueOf(value);
    }

    /** No value: null, or an empty text, list, set or map. */
    public boolean isValueEmpty() {
        Object value = getValue();
        if (value == null) {
            return true;
        } else if (value instanceof String text) {
            return text.isEmpty();
        } else if (value instanceof Collection<?> values) {
            return values.isEmpty();
        } else if (value instanceof Map<?, ?> map) {
            return map.isEmpty();
        }
        return false;
    }

    /** The value that stands for "no value" (a variable without value is read as this one). */
    public Object getEmptyValue() {
        return null;
    }

    public boolean isPassword() {
        return false;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return id != null && other instanceof Variable variable && id.equals(variable.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    protected IllegalArgumentException notConvertible(Object value) {
        return new IllegalArgumentException(String.format("Cannot set a value of type %s on variable '%s' of type %s",
                value.getClass().getName(), key, getType()));
    }
}
