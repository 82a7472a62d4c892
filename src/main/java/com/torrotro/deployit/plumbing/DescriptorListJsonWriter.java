/*
 * Serializes a response entity that is a collection of descriptors into one UTF-8 JSON array.
 * isWriteable picks this provider only for a collection whose declared element type is a
 * Descriptor class. writeTo then opens the array, lets the one shared DescriptorJsonWriter append
 * each descriptor to the same JsonWriter, closes the array and flushes.
 */
package com.torrotro.deployit.plumbing;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.xltype.serialization.json.JsonWriter;

import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.MessageBodyWriter;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.springframework.stereotype.Component;

/**
 * Writes a collection of descriptors as a JSON array of what DescriptorJsonWriter writes for each.
 */
@Component
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class DescriptorListJsonWriter implements MessageBodyWriter<Collection<Descriptor>> {
    private final DescriptorJsonWriter descriptorWriter = new DescriptorJsonWriter();

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Both the raw type and the generic argument are checked: a raw Collection has no
        // ParameterizedType, and List<?> carries a wildcard rather than a Class, so both are
        // refused, as is List<String>.
        return Collection.class.isAssignableFrom(type) && genericType instanceof ParameterizedType parameterized
                && parameterized.getActualTypeArguments()[0] instanceof Class<?> element && Descriptor.class.isAssignableFrom(element);
    }

    @Override
    public void writeTo(Collection<Descriptor> descriptors, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        Writer out = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8);
        JsonWriter writer = new JsonWriter(out).array();
        // An empty collection yields just "[]".
        descriptors.forEach(descriptor -> descriptorWriter.writeJson(descriptor, writer));
        writer.endArray();
        // Flushing pushes the characters buffered in the OutputStreamWriter into the entity
        // stream; neither stream is closed here.
        out.flush();
    }
}
