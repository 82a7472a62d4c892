package com.torrotro.xlrelease.serialization.json.jackson;

import com.torrotro.deployit.plumbing.TaskRecoverOpDeserializer;
import com.torrotro.deployit.plumbing.TaskRecoverOpSerializer;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.recover.TaskRecoverOp;
import com.torrotro.xlrelease.serialization.XLReleaseJacksonModule;
import com.torrotro.xlrelease.serialization.domain.CiSerializingJsonMixin;
import com.torrotro.xlrelease.serialization.domain.MaskedCiSerializingJsonMixin;

import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.module.SimpleModule;

/**
 * The base of the server's JSON mappers, before the flags and modules of each use are added:
 * configuration items in their typed JSON form (shared configurations with their passwords masked),
 * with the server's module; a task's recover operation by its label.
 */
public final class CustomJsonMapper {
    private CustomJsonMapper() {
    }

    public static JsonMapper.Builder builder() {
        // Views are read through their no-argument constructors and setters, not through whichever
        // constructor the compiled parameter names would match.
        return JsonMapper.builder().disable(MapperFeature.DETECT_PARAMETER_NAMES).addMixIn(BaseConfigurationItem.class, CiSerializingJsonMixin.class)
                .addMixIn(Configuration.class, MaskedCiSerializingJsonMixin.class).addModule(new XLReleaseJacksonModule())
                .addModule(new SimpleModule("task-recover-op")
                        .addSerializer(TaskRecoverOp.class, new TaskRecoverOpSerializer())
                        .addDeserializer(TaskRecoverOp.class, new TaskRecoverOpDeserializer()));
    }
}
