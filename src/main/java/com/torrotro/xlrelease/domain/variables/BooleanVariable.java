package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

/**
 * A yes/no variable. It always has a value: false when none was given.
 */
@Metadata(label = "Checkbox", description = "A variable holding true or false.")
public class BooleanVariable extends Variable {
    @Property
    private boolean value;

    public BooleanVariable() {
    }

    @Override
    public Boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    /** Accepts a boolean or the text "true" or "false" (any case); null sets false. */
    @Override
    public void setUntypedValue(Object value) {
        if (value == null) {
            this.value = false;
        } else if (value instanceof Boolean bool) {
            this.value = bool;
        } else if (value instanceof String text && (text.trim().equalsIgnoreCase("true") || text.trim().equalsIgnoreCase("false"))) {
            this.value = Boolean.parseBoolean(text.trim());
        } else {
            throw notConvertible(value);
        }
    }

    @Override
    public boolean isValueAssignableFrom(Object value) {
        return value == null || value instanceof Boolean;
    }

    @Override
    public Boolean getEmptyValue() {
        return false;
    }
}
