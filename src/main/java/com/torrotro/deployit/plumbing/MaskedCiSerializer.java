/*
 * Jackson serializer that writes a ConfigurationItem as the helper's password-masked JSON. A null
 * item becomes JSON null; otherwise the helper's string is embedded raw, without escaping, so it
 * must already be one complete JSON value.
 */
package com.torrotro.deployit.plumbing;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.serialization.json.utils.CiSerializerHelper;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

public class MaskedCiSerializer extends ValueSerializer<ConfigurationItem> {

    @Override
    public void serialize(ConfigurationItem ci, JsonGenerator jsonGenerator, SerializationContext serializers) {
        if (ci == null) {
            jsonGenerator.writeNull();
        } else {
            jsonGenerator.writeRawValue(CiSerializerHelper.serializeWithMaskedPasswords(ci));
        }
    }
}
