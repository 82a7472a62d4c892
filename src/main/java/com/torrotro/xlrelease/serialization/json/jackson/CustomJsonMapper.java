package com.torrotro.xlrelease.serialization.json.jackson;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.serialization.XLReleaseJacksonModule;
import com.torrotro.xlrelease.serialization.domain.CiSerializingJsonMixin;
import com.torrotro.xlrelease.serialization.domain.MaskedCiSerializingJsonMixin;

import tools.jackson.databind.json.JsonMapper;

/**
 * The base of the server's JSON mappers, before the flags and modules of each use are added:
 * configuration items in their typed JSON form (shared configurations with their passwords masked),
 * with the server's module.
 */
public final class CustomJsonMapper {
    private CustomJsonMapper() {
    }

    public static JsonMapper.Builder builder() {
        return JsonMapper.builder().addMixIn(BaseConfigurationItem.class, CiSerializingJsonMixin.class)
                .addMixIn(Configuration.class, MaskedCiSerializingJsonMixin.class).addModule(new XLReleaseJacksonModule());
    }
}
