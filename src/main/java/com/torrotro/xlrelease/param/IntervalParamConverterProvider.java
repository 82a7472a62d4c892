/*
 * Registered as both a JAX-RS provider and a Spring component, this class gives the runtime a new
 * IntervalParamConverter for each parameter whose raw type is Interval.
 */
package com.torrotro.xlrelease.param;

import com.torrotro.deployit.plumbing.IntervalParamConverter;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.springframework.stereotype.Component;
import org.threeten.extra.Interval;

/**
 * Reads parameters of type {@link Interval} as ISO-8601 intervals.
 */
@Provider
@Component
public class IntervalParamConverterProvider implements ParamConverterProvider {

    @Override
    @SuppressWarnings("unchecked")
    public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
        // The annotations and generic type are ignored; returning null for any other raw type lets
        // the runtime ask its other providers.
        return rawType == Interval.class ? (ParamConverter<T>) new IntervalParamConverter() : null;
    }
}
