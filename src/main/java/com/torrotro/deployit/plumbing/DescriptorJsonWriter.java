/*
 * Turns a Descriptor into one JSON object and streams it as a JAX-RS response body. writeJson
 * emits the sections in a fixed order: first the scalar descriptor fields, then a properties array
 * built by PropertyDescriptorJsonWriter, then arrays of supertype and interface names. The static
 * section writers are protected so ExplodedDescriptorJsonWriter can reuse every section except the
 * properties array.
 */
package com.torrotro.deployit.plumbing;

import com.google.common.annotations.VisibleForTesting;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.xltype.serialization.json.JsonWriter;

import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.MessageBodyWriter;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;

@Component
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class DescriptorJsonWriter implements MessageBodyWriter<Descriptor> {
    /**
     * Returns true for any arguments, so this writer never declines a Descriptor because of its
     * class or media type.
     */
    public boolean isWriteable(final Class<?> type, final Type genericType, final Annotation[] annotations, final MediaType mediaType) {
        return true;
    }

    public long getSize(final Descriptor descriptor, final Class<?> type, final Type genericType, final Annotation[] annotations, final MediaType mediaType) {
        // Returning -1 tells the JAX-RS runtime that the body length is not known before writing.
        return -1;
    }

    public void writeTo(final Descriptor descriptor, final Class<?> type, final Type genericType, final Annotation[] annotations, final MediaType mediaType, final MultivaluedMap<String, Object> httpHeaders, final OutputStream entityStream) throws IOException, WebApplicationException {
        // The whole JSON text is built in memory first and then written as UTF-8 bytes in one
        // call; the stream itself is left open for the runtime.
        entityStream.write(toJson(descriptor).getBytes(StandardCharsets.UTF_8));
    }

    @VisibleForTesting
    String toJson(Descriptor descriptor) {
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = new JsonWriter(stringWriter);
        writeJson(descriptor, writer);
        return stringWriter.toString();
    }

    public void writeJson(final Descriptor descriptor, final JsonWriter writer) {

        writer.object();
        descriptorProperties(writer, descriptor);
        writePropertyDescriptors(writer, descriptor);
        writeSuperTypes(writer, descriptor);
        writeInterfaces(writer, descriptor);
        writer.endObject();
    }

    /**
     * Writes type, label, the optional deployableType and containerType, virtual, the optional
     * root and description. The two type keys appear only when they are non-null, so a reader sees
     * them as absent rather than null.
     */
    protected static void descriptorProperties(JsonWriter writer, Descriptor descriptor) {
        writer.key("type").value(descriptor.getType().toString());
        writer.key("label").value(descriptor.getLabel());
        if (descriptor.getDeployableType() != null) {
            writer.key("deployableType").value(descriptor.getDeployableType().toString());
        }
        if (descriptor.getContainerType() != null) {
            writer.key("containerType").value(descriptor.getContainerType().toString());
        }
        writer.key("virtual").value(descriptor.isVirtual());
        // The && short-circuits, so getRoot() is called only for non-virtual descriptors; for
        // example, when isVirtual() is true the root key is skipped and getRoot() never runs.
        if (!descriptor.isVirtual() && descriptor.getRoot().getRootNodeName() != null) {
            // xlType specific
            writer.key("root").value(descriptor.getRoot().getRootNodeName());
        }
        writer.key("description").value(descriptor.getDescription());
    }

    private static void writePropertyDescriptors(JsonWriter writer, Descriptor descriptor) {
        // descriptor properties
        writer.key("properties");
        writer.array();

        // Each entry is an object from the shared property writer; a descriptor with no properties
        // still yields an empty properties array.
        for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
            PropertyDescriptorJsonWriter.writePropertyDescriptor(writer, pd);
        }
        writer.endArray();
    }

    protected static void writeSuperTypes(JsonWriter writer, Descriptor descriptor) {
        // superTypes
        writer.key("superTypes");
        writer.array();
        // Types are written through toString(), which is the same form used for the type key.
        for (com.torrotro.deployit.plugin.api.reflect.Type sc : descriptor.getSuperClasses()) {
            writer.value(sc.toString());
        }
        writer.endArray();
    }

    protected static void writeInterfaces(JsonWriter writer, Descriptor descriptor) {
        // interfaces
        writer.key("interfaces");
        writer.array();
        for (com.torrotro.deployit.plugin.api.reflect.Type sc : descriptor.getInterfaces()) {
            writer.value(sc.toString());
        }
        writer.endArray();
    }
}
