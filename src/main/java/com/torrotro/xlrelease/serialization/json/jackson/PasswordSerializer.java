/*
 * Jackson serializer that hides the password value.
 */
package com.torrotro.xlrelease.serialization.json.jackson;

import com.torrotro.xlrelease.utils.PasswordVerificationUtils;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

/** Writes a password value masked; an empty value stays empty. */
public class PasswordSerializer extends ValueSerializer<String> {

    @Override
    public void serialize(String value, JsonGenerator generator, SerializationContext context) {
        // Null and empty are written as they are, so a set password can still be told from an
        // unset one. Any other value, whatever its length, becomes the same mask.
        generator.writeString(value == null || value.isEmpty() ? value : PasswordVerificationUtils.PASSWORD_MASK());
    }
}
