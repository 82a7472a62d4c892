package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.Type;

/**
 * Definition of a custom script task type, given by its script type (a subtype of
 * {@link PythonScript}), which carries the input and output properties.
 */
public class PythonScriptDefinition extends TaskWithPropertiesDefinition {

    public PythonScriptDefinition(Type type, boolean isAllowed) {
        super(type, isAllowed);
    }

    /** The type is a registered, concrete script type of custom script tasks. */
    public static boolean isScriptDefinition(Type type) {
        return type.exists() && !type.getDescriptor().isVirtual() && type.instanceOf(Type.valueOf(PythonScript.class));
    }
}
