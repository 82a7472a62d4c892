/*
 * Field mix-in: Jackson matches the private value field by name on the target class and applies
 * the password serializer and deserializer to that property alone.
 */
package com.torrotro.xlrelease.serialization.domain;

import com.torrotro.xlrelease.serialization.json.jackson.PasswordDeserializer;
import com.torrotro.xlrelease.serialization.json.jackson.PasswordSerializer;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

public abstract class PasswordStringVariableJsonMixin {
    @JsonSerialize(using = PasswordSerializer.class)
    @JsonDeserialize(using = PasswordDeserializer.class)
    private String value;
}
