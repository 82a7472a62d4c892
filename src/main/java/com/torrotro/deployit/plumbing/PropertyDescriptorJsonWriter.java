/*
 * Writes a PropertyDescriptor as a JSON object, both as a JAX-RS response body of its own and,
 * through the package-visible static writePropertyDescriptor, as each entry in the descriptor
 * writers' properties arrays. Fixed keys are written first. Optional sections for enum values,
 * hidden, annotations and input hints follow, each written only when there is something to write.
 */
package com.torrotro.deployit.plumbing;

import com.google.common.annotations.VisibleForTesting;
import com.torrotro.deployit.plugin.api.reflect.InputHint;
import com.torrotro.deployit.plugin.api.reflect.InputHintValue;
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
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class PropertyDescriptorJsonWriter implements MessageBodyWriter<PropertyDescriptor> {

    private static final Logger logger = LoggerFactory.getLogger(PropertyDescriptorJsonWriter.class);

    /**
     * Returns true for any arguments, so this writer never declines a PropertyDescriptor.
     */
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return true;
    }

    public long getSize(PropertyDescriptor propertyDescriptor, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Returning -1 means the body length is not known before writing.
        return -1;
    }

    public void writeTo(PropertyDescriptor propertyDescriptor, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        // The JSON is built fully in memory and then written once as UTF-8 bytes.
        entityStream.write(toJson(propertyDescriptor).getBytes(StandardCharsets.UTF_8));
    }

    @VisibleForTesting
    String toJson(PropertyDescriptor propertyDescriptor) {
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = new JsonWriter(stringWriter);
        writePropertyDescriptor(writer, propertyDescriptor);
        return stringWriter.toString();
    }

    static void writePropertyDescriptor(JsonWriter writer, PropertyDescriptor propertyDescriptor) {
        writer.object();
        writer.key("name").value(propertyDescriptor.getName());
        writer.key("fqn").value(propertyDescriptor.getFqn());
        writer.key("label").value(propertyDescriptor.getLabel());
        writer.key("kind").value(propertyDescriptor.getKind().name());
        writer.key("description").value(propertyDescriptor.getDescription());
        writer.key("category").value(propertyDescriptor.getCategory());
        writer.key("nested").value(propertyDescriptor.isNested());
        writer.key("order").value(propertyDescriptor.getOrder());
        writer.key("asContainment").value(propertyDescriptor.isAsContainment());
        writer.key("inspection").value(propertyDescriptor.isInspectionProperty());
        writer.key("required").value(propertyDescriptor.isRequired());
        writer.key("requiredInspection").value(propertyDescriptor.isRequiredForInspection());
        writer.key("password").value(propertyDescriptor.isPassword());
        writer.key("transient").value(propertyDescriptor.isTransient());
        writer.key("readonly").value(propertyDescriptor.isReadonly());
        // Size is written as its enum constant name, for example DEFAULT.
        writer.key("size").value(propertyDescriptor.getSize().name());
        writer.key("referencedType").value(propertyDescriptor.getReferencedType());
        Object defaultValue = propertyDescriptor.getDefaultValue();
        // A Map default is wrapped in a jettison JSONObject so that it is written as a nested JSON
        // object. A JSONException from the wrapping is rethrown unchecked and stops the write.
        if (defaultValue instanceof Map<?, ?>) {
            try {
                writer.key("default").value(new JSONObject((Map<?, ?>) defaultValue));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        } else {
            writer.key("default").value(propertyDescriptor.getDefaultValue());
        }
        // CollectionUtils.isEmpty is true for null as well as for an empty list, so the enumValues
        // key is left out in both cases rather than written as null or as an empty array.
        if (!CollectionUtils.isEmpty(propertyDescriptor.getEnumValues())) {
            writer.key("enumValues");
            writer.array();
            for (String enumValue : propertyDescriptor.getEnumValues()) {
                writer.value(enumValue);
            }
            writer.endArray();
        }
        // hidden is written only when it is true, so its absence means false.
        if (propertyDescriptor.isHidden()) {
            writer.key("hidden").value(true);
        }
        // Each annotation becomes a key named by its simple class name. Under it is an object with
        // one entry per declared annotation method, holding the value that method returns.
        List<Annotation> annotations = PropertyDescriptorJsonWriterHelper.getAllDescriptorAnnotations(propertyDescriptor);
        if (!annotations.isEmpty()) {
            writer.key("annotations");
            writer.object();
            annotations.forEach(annotation -> {
                writer.key(annotation.annotationType().getSimpleName());
                writer.object();
                Arrays.stream(annotation.annotationType().getDeclaredMethods()).forEach(method -> {
                    try {
                        // Annotation element methods take no arguments, so invoking them with null
                        // arguments reads the element's value.
                        Object value = method.invoke(annotation, (Object[]) null);
                        // For example, an element value() that returns an empty string is written
                        // as "value": null.
                        if (value instanceof String && ((String) value).isEmpty()) {
                            // Empty strings are written as JSON null
                            writer.key(method.getName()).value(null);
                        } else {
                            writer.key(method.getName()).value(value);
                        }
                    } catch (IllegalAccessException | InvocationTargetException ex) {
                        // A failed read is logged and only that element is left out; the rest of
                        // the annotation and the rest of the descriptor are still written.
                        logger.error("Error occurred while trying to serialize annotation", ex);
                    }
                });
                writer.endObject();
            });
            writer.endObject();
        }

        // The input hint holds an optional referencedType and method-ref, an always-present
        // dynamic-lookup flag, and a values array of label/value objects, which is empty when the
        // hint has no values.
        if (propertyDescriptor.getInputHint() != null) {
            InputHint hint = propertyDescriptor.getInputHint();
            writer.key("inputHint");
            writer.object();
            if (hint.getReferencedType() != null) {
                // Unlike the top-level referencedType, this one is written from getName() of the
                // hint's referenced type.
                writer.key("referencedType").value(hint.getReferencedType().getName());
            }
            if (hint.getMethodRef() != null) {
                writer.key("method-ref").value(hint.getMethodRef());
            }

            writer.key("dynamic-lookup").value(hint.isDynamicLookup());

            writer.key("values");
            writer.array();
            for (InputHintValue inputHintValue : propertyDescriptor.getInputHint().getValues()) {
                writer.object();
                writer.key("label").value(inputHintValue.getLabel());
                writer.key("value").value(inputHintValue.getValue());
                writer.endObject();
            }
            writer.endArray();
            writer.endObject();
        }

        writer.endObject();
    }
}
