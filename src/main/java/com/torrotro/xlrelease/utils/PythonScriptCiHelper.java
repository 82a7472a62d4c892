package com.torrotro.xlrelease.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Helpers for the property values of the scripts of custom script tasks.
 */
public final class PythonScriptCiHelper {
    private PythonScriptCiHelper() {
    }

    /** Null, an empty text, or an empty collection or map: the property has no value. */
    public static boolean isEmpty(Object value) {
        return value == null
                || value instanceof CharSequence text && text.isEmpty()
                || value instanceof Collection<?> collection && collection.isEmpty()
                || value instanceof Map<?, ?> map && map.isEmpty();
    }
}
