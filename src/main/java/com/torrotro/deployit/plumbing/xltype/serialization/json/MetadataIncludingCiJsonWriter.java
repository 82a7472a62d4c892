/*
 * Extends the CI JSON writer with writeInternalMetadata, which adds a "$metadata" object to the
 * object the inherited writer has open, with one key and value per map entry.
 */
package com.torrotro.deployit.plumbing.xltype.serialization.json;

import com.torrotro.xltype.serialization.json.CiJsonWriter;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.util.Map;

/**
 * JSON CI writer that also writes a CI's internal metadata under "$metadata".
 */
public class MetadataIncludingCiJsonWriter extends CiJsonWriter {

    public MetadataIncludingCiJsonWriter(JsonWriter writer) {
        super(writer);
    }

    public void writeInternalMetadata(Map<String, Object> metadata) {
        // A null or empty map writes nothing, so no empty "$metadata" object appears.
        if (metadata != null && !metadata.isEmpty()) {
            writer.key("$metadata").object();
            metadata.forEach((key, value) -> writer.key(key).value(value));
            writer.endObject();
        }
    }
}
