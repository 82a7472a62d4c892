package com.torrotro.xlrelease.param;

import com.torrotro.xlrelease.repository.IdType;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.springframework.stereotype.Component;

/**
 * Converts the String parameters annotated {@link IdParam} from the view form of an id to its
 * internal form; an id already in internal form is kept.
 */
@Provider
@Component
public class IdParamConverterProvider implements ParamConverterProvider {

    @Override
    @SuppressWarnings("unchecked")
    public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
        if (rawType != String.class || annotations == null) {
            return null;
        }
        for (Annotation annotation : annotations) {
            if (annotation instanceof IdParam idParam) {
                return (ParamConverter<T>) new IdConverter(idParam.value());
            }
        }
        return null;
    }

    private record IdConverter(IdType idType) implements ParamConverter<String> {
        @Override
        public String fromString(String value) {
            return idType.convertToInternalId(value);
        }

        @Override
        public String toString(String value) {
            return idType.convertToViewId(value);
        }
    }
}
