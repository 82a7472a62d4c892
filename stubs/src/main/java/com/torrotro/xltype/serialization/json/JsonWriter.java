/*
 * Stand-in for the maker's streaming JSON writer, which cannot be had here: jettison's JSONWriter
 * without its checked exception.
 */
package com.torrotro.xltype.serialization.json;

import java.io.Writer;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONWriter;

public class JsonWriter {
    private final JSONWriter writer;

    public JsonWriter(Writer out) {
        this.writer = new JSONWriter(out);
    }

    public JsonWriter object() {
        return call(writer::object);
    }

    public JsonWriter endObject() {
        return call(writer::endObject);
    }

    public JsonWriter array() {
        return call(writer::array);
    }

    public JsonWriter endArray() {
        return call(writer::endArray);
    }

    public JsonWriter key(String key) {
        return call(() -> writer.key(key));
    }

    public JsonWriter value(Object value) {
        return call(() -> writer.value(value));
    }

    public JsonWriter value(boolean value) {
        return call(() -> writer.value(value));
    }

    public JsonWriter value(long value) {
        return call(() -> writer.value(value));
    }

    public JsonWriter value(double value) {
        return call(() -> writer.value(value));
    }

    private JsonWriter call(Step step) {
        try {
            step.run();
            return this;
        } catch (JSONException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private interface Step {
        Object run() throws JSONException;
    }
}
