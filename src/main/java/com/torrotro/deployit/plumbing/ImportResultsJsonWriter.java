/*
 * Writes a collection of ImportResult as a JSON array of objects with id, title and warnings. It
 * is registered for both JSON and HTML responses but always produces the same JSON text.
 */
package com.torrotro.deployit.plumbing;

import com.google.common.annotations.VisibleForTesting;
import com.torrotro.xlrelease.repository.IdType;
import com.torrotro.xlrelease.views.ImportResult;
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
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
@Provider
@Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_HTML})
public class ImportResultsJsonWriter implements MessageBodyWriter<Collection<ImportResult>> {
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // For a parameterized collection, the class that gets checked is the one the helper
        // extracts from the generic type. For example, List<ImportResult> checks ImportResult and
        // passes, while a raw Collection keeps its own class and fails because Collection is not
        // an ImportResult.
        if (Collection.class.isAssignableFrom(type) && genericType instanceof ParameterizedType) {
            type = AbstractConfigurationItemReaderWriter.getClassFromGenericType(genericType);
        }
        return ImportResult.class.isAssignableFrom(type);
    }

    public long getSize(Collection<ImportResult> importResults, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return -1;
    }

    public void writeTo(Collection<ImportResult> importResults, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        // The output is the same whichever of the two declared media types was chosen.
        entityStream.write(toJson(importResults).getBytes(StandardCharsets.UTF_8));
    }

    @VisibleForTesting
    String toJson(Collection<ImportResult> importResults) {
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = new JsonWriter(stringWriter);
        // An empty collection yields an empty JSON array.
        writer.array();
        for (ImportResult importResult : importResults) {
            writeImportResult(writer, importResult);
        }
        writer.endArray();
        return stringWriter.toString();
    }

    static void writeImportResult(JsonWriter writer, ImportResult importResult) {
        writer.object();

        // The stored id is converted to its view form through IdType.DOMAIN before it is written.
        writer.key("id").value(IdType.DOMAIN.convertToViewId(importResult.getId()));
        writer.key("title").value(importResult.getTitle());
        writer.key("warnings");
        writer.array();
        // Warnings are written in iteration order; a result with no warnings gets an empty array.
        for (String warning : importResult.getWarnings()) {
            writer.value(warning);
        }
        writer.endArray();
        writer.endObject();
    }
}
