/*
 * A single-text variable: text is stored as it is, and plain scalars are converted to their text
 * form.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

/**
 * A text variable.
 */
@Metadata(label = "Text", description = "A variable holding a text.")
public class StringVariable extends Variable {
    @Property(size = Property.Size.LARGE)
    private String value;

    public StringVariable() {
    }

    @Override
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** Accepts a text, or a number, boolean or character written as text. */
    @Override
    public void setUntypedValue(Object value) {
        // A null passes through the cast and clears the value.
        if (value == null || value instanceof String) {
            this.value = (String) value;
        } else if (value instanceof Number || value instanceof Boolean || value instanceof Character) {
            // String.valueOf gives the usual Java text: 42 becomes "42", true becomes "true", 'x'
            // becomes "x".
            this.value = String.valueOf(value);
        } else {
            throw notConvertible(value);
        }
    }

    @Override
    public boolean isValueAssignableFrom(Object value) {
        // Only null and texts count as assignable as they are. Numbers, booleans and characters
        // are still accepted by setUntypedValue, but only through conversion.
        return value == null || value instanceof String;
    }

    @Override
    public String getEmptyValue() {
        return "";
    }
}
