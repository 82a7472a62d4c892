/*
 * Mix-in that makes Jackson write a Spring Data Page through PageSerializer.
 */
package com.torrotro.xlrelease.serialization.domain;

import com.torrotro.xlrelease.json.PageSerializer;

import tools.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(using = PageSerializer.class)
public interface PageSerializingJsonMixin {
}
