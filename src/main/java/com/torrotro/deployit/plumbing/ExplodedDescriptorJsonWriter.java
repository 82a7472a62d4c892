/*
 * Serializes the descriptor wrapped by an ExplodedDescriptor in the same JSON layout as
 * DescriptorJsonWriter, reusing its static helpers for the scalar fields, supertypes and
 * interfaces. Only the properties array differs. It starts with seven synthetic hidden entries for
 * system fields and then lists the descriptor's declared properties.
 */
package com.torrotro.deployit.plumbing;

import com.google.common.annotations.VisibleForTesting;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.api.v1.views.ExplodedDescriptor;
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

/**
 * Serializes {@link ExplodedDescriptor} as JSON, including its special properties.
 *
 * @see ExplodedDescriptor
 */
@Component
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class ExplodedDescriptorJsonWriter implements MessageBodyWriter<ExplodedDescriptor> {
    /**
     * Returns true for any arguments, so any ExplodedDescriptor offered to this writer is
     * accepted.
     */
    public boolean isWriteable(final Class<?> type, final Type genericType, final Annotation[] annotations, final MediaType mediaType) {
        return true;
    }

    public void writeTo(final ExplodedDescriptor exploded, final Class<?> type, final Type genericType, final Annotation[] annotations, final MediaType mediaType, final MultivaluedMap<String, Object> httpHeaders, final OutputStream entityStream) throws IOException, WebApplicationException {
        // The JSON is built fully in memory and then written once as UTF-8 bytes.
        entityStream.write(toJson(exploded).getBytes(StandardCharsets.UTF_8));
    }

    @VisibleForTesting
    String toJson(ExplodedDescriptor exploded) {
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = new JsonWriter(stringWriter);
        writeJson(exploded, writer);
        return stringWriter.toString();
    }

    public void writeJson(final ExplodedDescriptor exploded, final JsonWriter writer) {
        // Only the inner Descriptor is read; the wrapper contributes nothing else to the output.
        Descriptor descriptor = exploded.getDescriptor();

        writer.object();
        DescriptorJsonWriter.descriptorProperties(writer, descriptor);
        writeExplodedPropertyDescriptors(writer, descriptor);
        DescriptorJsonWriter.writeSuperTypes(writer, descriptor);
        DescriptorJsonWriter.writeInterfaces(writer, descriptor);
        writer.endObject();
    }

    protected static void writeExplodedPropertyDescriptors(JsonWriter writer, Descriptor descriptor) {

        writer.key("properties");
        writer.array();

        // Special properties:
        writeExplodedProperty(writer, descriptor.getType(), "id", PropertyKind.STRING, true, true);
        writeExplodedProperty(writer, descriptor.getType(), "type", PropertyKind.STRING, true, true);
        writeExplodedProperty(writer, descriptor.getType(), "$createdBy", PropertyKind.STRING, false, false);
        writeExplodedProperty(writer, descriptor.getType(), "$createdAt", PropertyKind.DATE, false, false);
        writeExplodedProperty(writer, descriptor.getType(), "$lastModifiedBy", PropertyKind.STRING, false, false);
        writeExplodedProperty(writer, descriptor.getType(), "$lastModifiedAt", PropertyKind.DATE, false, false);
        writeExplodedProperty(writer, descriptor.getType(), "$scmTraceabilityDataId", PropertyKind.STRING, false, false);

        // Declared properties follow the synthetic entries and are written exactly as
        // DescriptorJsonWriter writes them.
        for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
            PropertyDescriptorJsonWriter.writePropertyDescriptor(writer, pd);
        }

        writer.endArray();
    }

    /**
     * Builds an object with the same core keys that PropertyDescriptorJsonWriter emits, plus
     * hidden, so synthetic and declared entries can be read the same way.
     */
    static void writeExplodedProperty(JsonWriter writer, com.torrotro.deployit.plugin.api.reflect.Type rootType, String name,
                                      PropertyKind kind, boolean required,
                                      boolean readOnly) {
        writer.object();
        writer.key("name").value(name);
        // fqn joins the type's string form and the name with a dot; for example, a type that
        // prints as a.Task gives a.Task.id for the id entry.
        writer.key("fqn").value(rootType + "." + name);
        writer.key("kind").value(kind.name());
        writer.key("required").value(required);
        writer.key("readonly").value(readOnly);
        // Every synthetic entry is hidden, whereas declared properties get a hidden key only when
        // it is true.
        writer.key("hidden").value(true);
        writer.key("asContainment").value(false);
        writer.key("category").value(null);
        // The bare name serves as both description and label; for example, the $createdAt entry
        // has label $createdAt.
        writer.key("description").value(name); // TODO: description?
        writer.key("label").value(name); // TODO: title case?
        writer.key("inspection").value(false);
        writer.key("nested").value(false);
        // All synthetic entries share order 0 and have a null default, category and
        // referencedType.
        writer.key("order").value(0L);
        writer.key("password").value(false);
        writer.key("referencedType").value(null);
        writer.key("requiredInspection").value(false);
        writer.key("size").value(Property.Size.DEFAULT);
        writer.key("transient").value(false);
        writer.key("default").value(null);
        writer.endObject();
    }
}
