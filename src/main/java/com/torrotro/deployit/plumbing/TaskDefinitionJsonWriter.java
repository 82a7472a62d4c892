/*
 * JAX-RS message body writer that renders a task definition as one JSON object. The object always
 * holds the descriptive fields and flags, holds a documentation page only when it has text, and,
 * for definitions with properties, holds two arrays of property descriptors, the input array
 * without hidden entries. The JSON is built in memory as a string and then written to the response
 * as UTF-8 bytes.
 */
package com.torrotro.deployit.plumbing;

import com.google.common.annotations.VisibleForTesting;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.xlrelease.domain.TaskDefinition;
import com.torrotro.xlrelease.domain.TaskWithPropertiesDefinition;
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
import java.util.Collection;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Serializes a {@link TaskDefinition} into a JSON form.
 */
@Component
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class TaskDefinitionJsonWriter implements MessageBodyWriter<TaskDefinition> {

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Accepts any type and media type; JAX-RS only offers this writer entities assignable to
        // TaskDefinition, and the Produces annotation limits it to JSON.
        return true;
    }

    @Override
    public long getSize(TaskDefinition taskDefinition, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 tells the runtime the length is not known in advance.
        return -1;
    }

    @Override
    public void writeTo(TaskDefinition taskDefinition, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        // The whole document is built before anything is written, so a failure while serializing
        // leaves the stream untouched.
        entityStream.write(toJson(taskDefinition).getBytes(StandardCharsets.UTF_8));
    }

    @VisibleForTesting
    String toJson(TaskDefinition taskDefinition) {
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = new JsonWriter(stringWriter);
        writeObject(writer, taskDefinition);
        return stringWriter.toString();
    }

    /**
     * Static and package-visible, so it can write the object into any JsonWriter, including one
     * already partway through a larger document.
     */
    static void writeObject(JsonWriter writer, TaskDefinition taskDefinition) {
        writer.object();
        writer.key("typeName").value(taskDefinition.getTypeName());
        writer.key("displayGroup").value(taskDefinition.getDisplayGroup());
        writer.key("displayName").value(taskDefinition.getDisplayName());
        writer.key("description").value(taskDefinition.getDescription());
        writer.key("iconLocation").value(taskDefinition.getIconLocation());
        writer.key("isAllowed").value(taskDefinition.isAllowed());
        writer.key("isContainerTask").value(taskDefinition.isContainerTaskDefinition());
        writer.key("isSupportedInWorkflow").value(taskDefinition.isSupportedInWorkflow());
        // hasText rejects null, empty and whitespace-only values, so for a page of "  " the key is
        // left out entirely rather than written empty.
        if (StringUtils.hasText(taskDefinition.getDocumentationPage())) {
            writer.key("documentationPage").value(taskDefinition.getDocumentationPage());
        }


        // Plain task definitions get neither properties key; definitions with properties always
        // get both arrays, possibly empty.
        if (taskDefinition instanceof TaskWithPropertiesDefinition) {
            TaskWithPropertiesDefinition taskWithPropertiesDefinition = (TaskWithPropertiesDefinition) taskDefinition;
            // Hidden inputs are dropped before writing, so of three inputs with one hidden the
            // array holds two; outputs are written without filtering.
            writeProperties(writer, "inputProperties", taskWithPropertiesDefinition.getInputProperties().stream().filter(p -> !p.isHidden()).collect(Collectors.toList()));
            writeProperties(writer, "outputProperties", taskWithPropertiesDefinition.getOutputProperties());
        }

        writer.endObject();

    }

    private static void writeProperties(JsonWriter writer, String jsonKey, Collection<PropertyDescriptor> properties) {
        // Writes the key, then an array with one element per descriptor in iteration order; an
        // empty collection yields [].
        writer.key(jsonKey);
        writer.array();
        for (PropertyDescriptor propertyDescriptor : properties) {
            PropertyDescriptorJsonWriter.writePropertyDescriptor(writer, propertyDescriptor);
        }
        writer.endArray();
    }
}
