/*
 * Stand-in for the maker's JSON CI reader, which cannot be had here: reads the JSON that
 * CiJsonWriter writes. A property whose value is an object is a nested CI, a text value of a CI
 * property is a reference.
 */
package com.torrotro.xltype.serialization.json;

import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.plugin.api.udm.ExternalProperty;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.xltype.serialization.CiListReader;
import com.torrotro.xltype.serialization.CiReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

public class CiJsonReader implements CiReader {
    private static final JsonMapper MAPPER = JsonMapper.builder().build();

    private final JsonNode ci;
    private final Iterator<String> propertyNames;
    private String currentName;

    public CiJsonReader(JsonNode ci) {
        this.ci = ci;
        this.propertyNames = ci.propertyNames().stream()
                .filter(name -> !name.equals("type") && !name.equals("id") && !name.startsWith("$")).iterator();
    }

    public static CiJsonReader create(String json) {
        return new CiJsonReader(MAPPER.readTree(json));
    }

    private static String text(JsonNode node) {
        return node == null || node.isNull() ? null : node.asString();
    }

    private JsonNode current() {
        return ci.get(currentName);
    }

    @Override
    public String getType() {
        return text(ci.get("type"));
    }

    @Override
    public String getId() {
        return text(ci.get("id"));
    }

    @Override
    public String getToken() {
        return text(ci.get("$token"));
    }

    @Override
    public CiAttributes getCiAttributes() {
        if (!ci.has("$createdBy") && !ci.has("$createdAt") && !ci.has("$lastModifiedBy") && !ci.has("$lastModifiedAt")) {
            return null;
        }
        String createdAt = text(ci.get("$createdAt"));
        String lastModifiedAt = text(ci.get("$lastModifiedAt"));
        String scmId = text(ci.get("$scmTraceabilityDataId"));
        return new CiAttributes(text(ci.get("$createdBy")), createdAt == null ? null : DateTime.parse(createdAt),
                text(ci.get("$lastModifiedBy")), lastModifiedAt == null ? null : DateTime.parse(lastModifiedAt),
                scmId == null ? null : Integer.valueOf(scmId));
    }

    @Override
    public boolean hasMoreProperties() {
        return propertyNames.hasNext();
    }

    @Override
    public void moveIntoProperty() {
        currentName = propertyNames.next();
    }

    @Override
    public CiReader moveIntoNestedProperty() {
        return new CiJsonReader(current());
    }

    @Override
    public void moveOutOfProperty() {
    }

    @Override
    public String getCurrentPropertyName() {
        return currentName;
    }

    @Override
    public String getStringValue() {
        return text(current());
    }

    @Override
    public List<String> getStringValues() {
        if (current() == null || current().isNull()) {
            return null;
        }
        List<String> values = new ArrayList<>();
        current().forEach(node -> values.add(text(node)));
        return values;
    }

    @Override
    public Map<String, String> getStringMap() {
        if (current() == null || current().isNull()) {
            return null;
        }
        Map<String, String> map = new LinkedHashMap<>();
        current().properties().forEach(entry -> map.put(entry.getKey(), text(entry.getValue())));
        return map;
    }

    @Override
    public boolean isCiReference() {
        return !current().isObject();
    }

    @Override
    public String getCiReference() {
        return text(current());
    }

    @Override
    public List<String> getCiReferences() {
        return getStringValues();
    }

    @Override
    public CiListReader getCurrentCiListReader() {
        Iterator<JsonNode> elements = current().values().iterator();
        return new CiListReader() {
            private JsonNode child;

            @Override
            public boolean hasMoreChildren() {
                return elements.hasNext();
            }

            @Override
            public void moveIntoChild() {
                child = elements.next();
            }

            @Override
            public boolean isCiReference() {
                return !child.isObject();
            }

            @Override
            public String getCiReference() {
                return text(child);
            }

            @Override
            public CiReader getCurrentCiReader() {
                return new CiJsonReader(child);
            }

            @Override
            public void moveOutOfChild() {
            }
        };
    }

    @Override
    public List<ValidationMessage> getValidationMessages() {
        List<ValidationMessage> messages = new ArrayList<>();
        if (ci.has("$validation-messages")) {
            ci.get("$validation-messages").forEach(message -> messages.add(new ValidationMessage(
                    text(message.get("ci")), text(message.get("property")), text(message.get("message")))));
        }
        return messages;
    }

    @Override
    public Map<String, ExternalProperty> getExternalProperties() {
        return new HashMap<>();
    }
}
