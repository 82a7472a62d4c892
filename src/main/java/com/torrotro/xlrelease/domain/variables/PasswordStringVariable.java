package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

/**
 * A secret text variable. Its value is stored encrypted and never shown.
 */
@Metadata(label = "Password", description = "A variable holding a secret text.")
public class PasswordStringVariable extends Variable {
    @Property(password = true)
    private String value;

    public PasswordStringVariable() {
    }

    @Override
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void setUntypedValue(Object value) {
        if (value != null && !(value instanceof String)) {
            throw notConvertible(value);
        }
        this.value = (String) value;
    }

    @Override
    public boolean isValueAssignableFrom(Object value) {
        return value == null || value instanceof String;
    }

    @Override
    public String getEmptyValue() {
        return "";
    }

    /** The value held in an external secret store; none can be set up here, so there is none. */
    public Object getExternalVariableValue() {
        return null;
    }

    @Override
    public boolean isPassword() {
        return true;
    }
}
