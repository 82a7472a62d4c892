/*
 * Turns a variable sent as JSON into the domain variable through toReleaseVariable. Without a type
 * name, the factory picks a variable class from the value's Java type. With a type name, that
 * type's descriptor makes a new instance, and the key, flags and untyped value are set on it. Both
 * paths then set the same id, label, description and value provider.
 */
package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.variables.ValueProviderConfiguration;
import com.torrotro.xlrelease.variable.VariableFactory;
import com.torrotro.xlrelease.variable.VariableHelper;

/**
 * The JSON form of a variable to create or update: its key (with or without {@code ${}}), value and
 * flags. The type name (e.g. "xlrelease.StringVariable") may be left out: the value's Java type
 * then chooses it.
 */
public class Variable {
    private String id;
    private String key;
    private String type;
    private Object value;
    private String label;
    private String description;
    /**
     * Both flags default to true, so JSON that leaves them out yields a required variable that is
     * shown on release start.
     */
    private boolean requiresValue = true;
    private boolean showOnReleaseStart = true;
    private Object externalVariableValue;
    private ValueProviderConfiguration valueProvider;

    public Variable() {
    }

    /**
     * Leaves the type null, so toReleaseVariable picks the variable class from the String value.
     */
    public Variable(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    public Variable(final String key, final String value, final boolean required) {
        this(key, value);
        this.requiresValue = required;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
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

    /** A reference to a value kept by an external variable server, or null. */
    public Object getExternalVariableValue() {
        return externalVariableValue;
    }

    public void setExternalVariableValue(Object externalVariableValue) {
        this.externalVariableValue = externalVariableValue;
    }

    public ValueProviderConfiguration getValueProvider() {
        return valueProvider;
    }

    public void setValueProvider(ValueProviderConfiguration valueProvider) {
        this.valueProvider = valueProvider;
    }

    /** The domain variable this form describes, of the given type or else the one the value fits. */
    public com.torrotro.xlrelease.domain.variables.Variable toReleaseVariable() {
        com.torrotro.xlrelease.domain.variables.Variable variable;
        if (type == null) {
            // The key is handed to the factory exactly as given, while the typed path strips the
            // variable syntax itself below.
            variable = VariableFactory.createVariableByValueType(key, value, showOnReleaseStart, requiresValue);
        } else {
            // The descriptor creates the instance with the id, and the id is set again below on
            // both paths.
            variable = Type.valueOf(type).getDescriptor().newInstance(id);
            variable.setKey(VariableHelper.withoutVariableSyntax(key));
            variable.setShowOnReleaseStart(showOnReleaseStart);
            variable.setRequiresValue(requiresValue);
            // The value is passed untyped, so the chosen variable type decides how to take it.
            variable.setUntypedValue(value);
        }
        // Runs on both paths, so a factory-made variable also gets the id, and a null id stays
        // null.
        variable.setId(id);
        variable.setLabel(label);
        variable.setDescription(description);
        // The value provider is passed as it is, and externalVariableValue is not carried onto the
        // domain variable.
        variable.setValueProvider(valueProvider);
        return variable;
    }
}
