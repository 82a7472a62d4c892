/*
 * Stand-in for the maker's holder of script bindings, which cannot be had here: the objects that
 * Jython scripts reach by name (the API services), set once at start.
 */
package com.torrotro.xlplatform.spring;

import java.util.Map;

public final class JythonBindingsHolder {
    private static volatile Map<String, Object> bindings = Map.of();

    private JythonBindingsHolder() {
    }

    public static void setBindings(Map<String, Object> bindings) {
        JythonBindingsHolder.bindings = bindings;
    }

    public static Map<String, Object> getBindings() {
        return bindings;
    }
}
