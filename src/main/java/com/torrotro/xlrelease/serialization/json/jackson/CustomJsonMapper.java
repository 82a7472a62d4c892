package com.torrotro.xlrelease.serialization.json.jackson;

import tools.jackson.databind.json.JsonMapper;

/**
 * The base of the server's JSON mappers, before the flags and modules of each use are added.
 */
public final class CustomJsonMapper {
    private CustomJsonMapper() {
    }

    public static JsonMapper.Builder builder() {
        return JsonMapper.builder();
    }
}
