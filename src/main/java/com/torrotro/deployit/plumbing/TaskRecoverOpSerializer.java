package com.torrotro.deployit.plumbing;

import com.torrotro.xlrelease.domain.recover.TaskRecoverOp;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

/**
 * Jackson serializer for {@link TaskRecoverOp}. Produces the JSON representation
 * of the instance based on its "label" value.
 */
public class TaskRecoverOpSerializer extends ValueSerializer<TaskRecoverOp> {

    public TaskRecoverOpSerializer() {
    }

    @Override
    public void serialize(final TaskRecoverOp value, final JsonGenerator gen, final SerializationContext serializers) {
        // Writes only the label as a JSON string; TaskRecoverOpDeserializer reads the same label
        // back.
        gen.writeString(value.getLabel());
    }
}
