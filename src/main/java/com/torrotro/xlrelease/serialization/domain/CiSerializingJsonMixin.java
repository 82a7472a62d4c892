/*
 * Mix-in whose class-level annotations make Jackson read the target type with CiDeserializer and
 * write it with CiSerializer.
 */
package com.torrotro.xlrelease.serialization.domain;

import com.torrotro.xlrelease.serialization.json.jackson.CiDeserializer;
import com.torrotro.xlrelease.serialization.json.jackson.CiSerializer;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

@JsonDeserialize(using = CiDeserializer.class)
@JsonSerialize(using = CiSerializer.class)
public interface CiSerializingJsonMixin {
}
