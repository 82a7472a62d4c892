package com.torrotro.xlrelease.serialization.json.jackson;

import com.torrotro.xlrelease.repository.IdType;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.ValueDeserializer;

/**
 * Reads an id given in its view form ({@code Folder1-Release1}) or its internal form as the
 * internal id ({@code Applications/Folder1/Release1}).
 */
public class DomainIdDeserializer extends ValueDeserializer<String> {

    @Override
    public String deserialize(JsonParser parser, DeserializationContext context) {
        return IdType.DOMAIN.convertToInternalId(parser.getValueAsString());
    }
}
