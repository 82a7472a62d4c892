/*
 * Stand-in for the maker's type-system input hint, which cannot be had here: the values a user may
 * choose for a property (the constants of an enum property).
 */
package com.torrotro.deployit.plugin.api.reflect;

import java.util.List;

public class InputHint {
    private final Type referencedType;
    private final String methodRef;
    private final boolean dynamicLookup;
    private final List<InputHintValue> values;

    public InputHint(Type referencedType, String methodRef, boolean dynamicLookup, List<InputHintValue> values) {
        this.referencedType = referencedType;
        this.methodRef = methodRef;
        this.dynamicLookup = dynamicLookup;
        this.values = values;
    }

    public Type getReferencedType() {
        return referencedType;
    }

    public String getMethodRef() {
        return methodRef;
    }

    public boolean isDynamicLookup() {
        return dynamicLookup;
    }

    public List<InputHintValue> getValues() {
        return values;
    }
}
