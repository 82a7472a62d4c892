/*
 * Jackson deserializer that turns each password string into its decrypted form.
 */
package com.torrotro.xlrelease.serialization.json.jackson;

import com.torrotro.deployit.util.PasswordEncrypter;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.ValueDeserializer;

/** Reads a password value given plain or encrypted. */
public class PasswordDeserializer extends ValueDeserializer<String> {

    @Override
    public String deserialize(JsonParser parser, DeserializationContext context) {
        String value = parser.getValueAsString();
        // A null value stays null and is never passed to the encrypter.
        return value == null ? null : PasswordEncrypter.getInstance().ensureDecrypted(value);
    }
}
