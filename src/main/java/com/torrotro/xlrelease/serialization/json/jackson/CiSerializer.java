package com.torrotro.xlrelease.serialization.json.jackson;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.CiWithInternalMetadata;
import com.torrotro.xlrelease.repository.sql.CiJsonStorage;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Writes a configuration item in its typed JSON form (type, id, properties), passwords encrypted, with the
 * results of the decorators that ran on it under "$metadata".
 */
public class CiSerializer extends ValueSerializer<ConfigurationItem> {
    private static final JsonMapper MAPPER = JsonMapper.builder().build();

    @Override
    public void serialize(ConfigurationItem ci, JsonGenerator generator, SerializationContext context) {
        if (ci instanceof CiWithInternalMetadata decorated && !decorated.get$metadata().isEmpty()) {
            ObjectNode json = (ObjectNode) MAPPER.readTree(CiJsonStorage.toJson(ci));
            json.set("$metadata", context.valueToTree(decorated.get$metadata()));
            context.writeTree(generator, json);
            return;
        }
        generator.writeRawValue(CiJsonStorage.toJson(ci));
    }
}
