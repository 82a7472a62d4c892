/*
 * Variable subclass that adds only constructors; when reading JSON it skips unknown properties
 * instead of failing on them.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torrotro.xlrelease.api.v1.forms.Variable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VariableView extends Variable {

    public VariableView() {
    }

    public VariableView(final String key, final String value) {
        super(key, value);
    }

    public VariableView(final String key, final String value, final boolean required) { super(key, value, required); }
}
