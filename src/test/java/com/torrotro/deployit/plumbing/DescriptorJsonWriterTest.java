/*
 * Writes the descriptor of the sample type SampleCi to JSON, with DescriptorJsonWriter and,
 * wrapped in ExplodedDescriptor, with ExplodedDescriptorJsonWriter, then parses the text back with
 * a plain Jackson mapper and checks its fields. Properties are looked up by name through byName,
 * which keeps their written order so order checks hold. A third test checks the type hierarchy of
 * SampleCi and its supertype SampleBase in the registry.
 */
package com.torrotro.deployit.plumbing;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.api.v1.views.ExplodedDescriptor;
import com.torrotro.xlrelease.doc.SampleBase;
import com.torrotro.xlrelease.doc.SampleCi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DescriptorJsonWriterTest {
    private static final JsonMapper MAPPER = JsonMapper.builder().build();
    /**
     * Looked up once per test instance from the registered type of the sample class, so every test
     * reads the same descriptor.
     */
    private final Descriptor descriptor = Type.valueOf(SampleCi.class).getDescriptor();

    @Test
    void writesTheTypeWithItsPropertiesSuperTypesAndKinds() {
        JsonNode json = MAPPER.readTree(new DescriptorJsonWriter().toJson(descriptor));

        assertEquals("xlrelease.SampleCi", json.get("type").asString());
        assertFalse(json.get("virtual").asBoolean());
        // The supertypes are compared as raw JSON text, so both their names and their order,
        // nearest first, matter.
        assertEquals("[\"xlrelease.SampleBase\",\"udm.BaseConfigurationItem\"]", json.get("superTypes").toString());
        Map<String, JsonNode> properties = byName(json.get("properties"));
        // The key set's string form checks the written order of all twelve properties, since
        // byName keeps insertion order.
        assertEquals("[title, count, enabled, level, dueDate, tags, labels, settings, secret, owner, children, internalNote]",
                properties.keySet().toString());
        Map<String, String> kinds = new HashMap<>();
        properties.forEach((name, property) -> kinds.put(name, property.get("kind").asString()));
        assertEquals(Map.ofEntries(Map.entry("title", "STRING"), Map.entry("count", "INTEGER"), Map.entry("enabled", "BOOLEAN"),
                Map.entry("level", "ENUM"), Map.entry("dueDate", "DATE"), Map.entry("tags", "LIST_OF_STRING"),
                Map.entry("labels", "SET_OF_STRING"), Map.entry("settings", "MAP_STRING_STRING"), Map.entry("secret", "STRING"),
                Map.entry("owner", "CI"), Map.entry("children", "LIST_OF_CI"), Map.entry("internalNote", "STRING")), kinds);
        assertTrue(properties.get("title").get("required").asBoolean());
        assertEquals("xlrelease.SampleCi.count", properties.get("count").get("fqn").asString());
        assertEquals(3, properties.get("count").get("default").asInt());
        assertEquals("HIGH", properties.get("level").get("default").asString());
        assertEquals("[\"LOW\",\"HIGH\"]", properties.get("level").get("enumValues").toString());
        assertEquals("Security", properties.get("secret").get("category").asString());
        assertTrue(properties.get("secret").get("password").asBoolean());
        assertEquals("xlrelease.SampleCi", properties.get("owner").get("referencedType").asString());
        assertTrue(properties.get("children").get("asContainment").asBoolean());
        assertTrue(properties.get("internalNote").get("hidden").asBoolean());
        assertEquals("LARGE", properties.get("internalNote").get("size").asString());
        assertTrue(properties.get("internalNote").get("annotations").has("Deprecated"));
        // A property that isn't hidden carries no hidden field at all, rather than one set to
        // false.
        assertFalse(properties.get("title").has("hidden"));
    }

    @Test
    void explodedDescriptorPutsTheBuiltInPropertiesFirst() {
        JsonNode json = MAPPER.readTree(new ExplodedDescriptorJsonWriter().toJson(new ExplodedDescriptor(descriptor)));

        List<String> names = new ArrayList<>(byName(json.get("properties")).keySet());
        // The exploded form puts id, type and the five built-in dollar fields before the type's
        // own properties, so title comes eighth.
        assertEquals(List.of("id", "type", "$createdBy", "$createdAt", "$lastModifiedBy", "$lastModifiedAt", "$scmTraceabilityDataId", "title"),
                names.subList(0, 8));
        // Index 3 is $createdAt in that order, and it is written with the DATE kind.
        assertEquals("DATE", json.get("properties").get(3).get("kind").asString());
    }

    @Test
    void subTypesAreKnownToTheRegistry() {
        Type base = Type.valueOf(SampleBase.class);

        assertTrue(descriptor.getType().isSubTypeOf(base));
        assertFalse(base.isSubTypeOf(descriptor.getType()));
        assertTrue(DescriptorRegistry.getSubtypes(base).contains(descriptor.getType()));
        // SampleBase itself is virtual, whereas the first test shows that SampleCi is not.
        assertTrue(base.getDescriptor().isVirtual());
    }

    /**
     * Indexes a JSON array of properties by their name field; the LinkedHashMap keeps array order,
     * and a repeated name keeps its first position but takes the last entry.
     */
    private static Map<String, JsonNode> byName(JsonNode properties) {
        Map<String, JsonNode> byName = new java.util.LinkedHashMap<>();
        properties.forEach(property -> byName.put(property.get("name").asString(), property));
        return byName;
    }
}
