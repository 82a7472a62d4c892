package com.torrotro.xlrelease.serialization.json.jackson;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.repository.sql.CiJsonStorage;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

/** Writes a configuration item in its typed JSON form (type, id, properties), passwords encrypted. */
public class CiSerializer extends ValueSerializer<ConfigurationItem> {

    @Override
    public void serialize(ConfigurationItem ci, JsonGenerator generator, SerializationContext context) {
        generator.writeRawValue(CiJsonStorage.toJson(ci));
    }
}
