package com.torrotro.xlrelease.serialization.json.jackson;

import com.torrotro.xlrelease.repository.IdType;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

/**
 * Writes an internal id of a folder, release or what they hold in its view form
 * ({@code Folder1-Release1}).
 */
public class DomainIdSerializer extends ValueSerializer<String> {

    @Override
    public void serialize(String id, JsonGenerator generator, SerializationContext context) {
        generator.writeString(IdType.DOMAIN.convertToViewId(id));
    }
}
