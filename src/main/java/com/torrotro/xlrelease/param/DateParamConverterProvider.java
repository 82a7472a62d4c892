/*
 * Registered both with JAX-RS and as a Spring bean, it supplies a converter only for Date
 * parameters. Other types get null, so the runtime looks for another provider. Parsing tries the
 * ISO form first and then falls back on the legacy parser. Writing always gives ISO text.
 */
package com.torrotro.xlrelease.param;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;
import jakarta.xml.bind.DatatypeConverter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;

import org.springframework.stereotype.Component;

/**
 * Reads parameters of type {@link Date} as ISO-8601 date-times ({@code 2031-12-24T00:00:00Z}), the form
 * in which the API writes dates, else in the form {@link Date#Date(String)} reads ({@code 2030/01/01 00:00}).
 */
@Provider
@Component
public class DateParamConverterProvider implements ParamConverterProvider {

    @Override
    @SuppressWarnings("unchecked")
    public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
        return rawType != Date.class ? null : (ParamConverter<T>) new ParamConverter<Date>() {
            @Override
            @SuppressWarnings("deprecation")
            public Date fromString(String value) {
                try {
                    // parseDateTime throws IllegalArgumentException on text that is not ISO, which
                    // leads to the fallback. An offset in the text sets the resulting instant.
                    return DatatypeConverter.parseDateTime(value).getTime();
                } catch (IllegalArgumentException notIso) {
                    // Reads the text in the JVM's default time zone unless the text names a zone.
                    // If this form fails too, this call throws IllegalArgumentException itself.
                    return new Date(value);
                }
            }

            @Override
            public String toString(Date date) {
                // The calendar takes the default time zone, so the printed offset is the server's
                // own. It shows Z only when that zone is UTC.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                return DatatypeConverter.printDateTime(calendar);
            }
        };
    }
}
