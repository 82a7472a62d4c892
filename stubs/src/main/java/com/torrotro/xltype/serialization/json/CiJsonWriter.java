/*
 * Stand-in for the maker's JSON CI writer, which cannot be had here: a CI as a JSON object with
 * "type", "id", the "$" fields of its token and audit data, and one key a property; nested CIs are
 * objects, references are ids, scalars are text.
 */
package com.torrotro.xltype.serialization.json;

import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.xltype.serialization.CiWriter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CiJsonWriter implements CiWriter {
    protected final JsonWriter writer;

    public CiJsonWriter(JsonWriter writer) {
        this.writer = writer;
    }

    @Override
    public void startCi(String type, String id) {
        writer.object().key("type").value(type).key("id").value(id);
    }

    @Override
    public void token(String token) {
        if (token != null) {
            writer.key("$token").value(token);
        }
    }

    @Override
    public void ciAttributes(CiAttributes attributes) {
        if (attributes == null) {
            return;
        }
        attribute("$createdBy", attributes.getCreatedBy());
        attribute("$createdAt", attributes.getCreatedAt() == null ? null : attributes.getCreatedAt().toString());
        attribute("$lastModifiedBy", attributes.getLastModifiedBy());
        attribute("$lastModifiedAt", attributes.getLastModifiedAt() == null ? null : attributes.getLastModifiedAt().toString());
        attribute("$scmTraceabilityDataId", attributes.getScmTraceabilityDataId());
    }

    /** Audit values that are not set are left out. */
    private void attribute(String key, Object value) {
        if (value != null) {
            writer.key(key).value(value);
        }
    }

    @Override
    public void validationMessages(List<ValidationMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        writer.key("$validation-messages").array();
        for (ValidationMessage message : messages) {
            writer.object().key("ci").value(message.getCiId()).key("property").value(message.getPropertyName())
                    .key("message").value(message.getMessage()).endObject();
        }
        writer.endArray();
    }

    @Override
    public void startProperty(String name) {
        writer.key(name);
    }

    @Override
    public void endProperty() {
    }

    @Override
    public void valueAsString(String value) {
        writer.value(value);
    }

    @Override
    public void valuesAsStrings(Collection<String> values) {
        if (values == null) {
            writer.value(null);
            return;
        }
        writer.array();
        values.forEach(writer::value);
        writer.endArray();
    }

    @Override
    public void mapAsStrings(Map<String, String> map) {
        if (map == null) {
            writer.value(null);
            return;
        }
        writer.object();
        map.forEach((key, value) -> writer.key(key).value(value));
        writer.endObject();
    }

    @Override
    public void ciReference(String reference) {
        writer.value(reference);
    }

    @Override
    public void startList() {
        writer.array();
    }

    @Override
    public void endList() {
        writer.endArray();
    }

    @Override
    public void endCi() {
        writer.endObject();
    }
}
