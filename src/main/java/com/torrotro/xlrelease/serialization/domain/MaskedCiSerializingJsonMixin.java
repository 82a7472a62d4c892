/*
 * Mix-in that reads the target type with CiDeserializer, as the plain CI mix-in does, but writes
 * it through MaskedCiSerializer.
 */
package com.torrotro.xlrelease.serialization.domain;

import com.torrotro.deployit.plumbing.MaskedCiSerializer;
import com.torrotro.xlrelease.serialization.json.jackson.CiDeserializer;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

@JsonDeserialize(using = CiDeserializer.class)
@JsonSerialize(using = MaskedCiSerializer.class)
public interface MaskedCiSerializingJsonMixin {
}
