package com.torrotro.deployit.plumbing;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Shared helpers of the JSON entity providers.
 */
public abstract class AbstractConfigurationItemReaderWriter {

    /** The class of the elements of a parameterized type such as List&lt;X&gt;, else the class itself. */
    public static Class<?> getClassFromGenericType(Type genericType) {
        Type type = genericType instanceof ParameterizedType parameterized ? parameterized.getActualTypeArguments()[0] : genericType;
        if (type instanceof ParameterizedType parameterized) {
            type = parameterized.getRawType();
        }
        return type instanceof Class<?> clazz ? clazz : Object.class;
    }
}
