package com.torrotro.deployit.plumbing;

import com.torrotro.xlrelease.domain.recover.TaskRecoverOp;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.ValueDeserializer;

/**
 * Custom TaskRecoverOp Jackson deserializer, reads the JSON string value and
 * calls {@link TaskRecoverOp#fromLabel(String)} to obtain the matching
 * instance of {@link TaskRecoverOp}.
 */
public class TaskRecoverOpDeserializer extends ValueDeserializer<TaskRecoverOp> {

    public TaskRecoverOpDeserializer() {
    }

    @Override
    public TaskRecoverOp deserialize(final JsonParser p, final DeserializationContext ctxt) {
        // The JSON value is read as a string and mapped by label, so the label written by
        // TaskRecoverOpSerializer round-trips through this method.
        return TaskRecoverOp.fromLabel(p.readValueAs(String.class));
    }

}
