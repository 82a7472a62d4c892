/*
 * Holds a variable's value as texts by key, keeping insertion order through LinkedHashMap copies.
 * Any map given untyped is converted entry by entry to text. Only maps with text keys and text or
 * null values are assignable as is.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A variable holding texts by key. As text its value is written as {@code key:value} pairs
 * separated by commas.
 */
@Metadata(label = "Key-value map", description = "A variable holding texts by key.")
public class MapStringStringVariable extends Variable {
    @Property
    private Map<String, String> value = new LinkedHashMap<>();

    public MapStringStringVariable() {
    }

    @Override
    public Map<String, String> getValue() {
        return value;
    }

    public void setValue(Map<String, String> value) {
        // The map is copied in the given order; null stays null.
        this.value = value == null ? null : new LinkedHashMap<>(value);
    }

    /** Accepts any map; its keys and values are written as text. */
    @Override
    public void setUntypedValue(Object value) {
        if (value == null) {
            this.value = null;
        } else if (value instanceof Map<?, ?> map) {
            Map<String, String> texts = new LinkedHashMap<>();
            // Keys and values become text and nulls stay null. Keys with the same text, such as 1
            // and "1", collapse into one entry holding the later value.
            map.forEach((k, v) -> texts.put(Objects.toString(k, null), Objects.toString(v, null)));
            this.value = texts;
        } else {
            throw notConvertible(value);
        }
    }

    @Override
    public boolean isValueAssignableFrom(Object value) {
        // A null key or a non-text value makes the map not assignable. For example, a map from "a"
        // to 1 returns false though setUntypedValue accepts it.
        return value == null || value instanceof Map<?, ?> map && map.entrySet().stream()
                .allMatch(entry -> entry.getKey() instanceof String && (entry.getValue() == null || entry.getValue() instanceof String));
    }

    @Override
    public String getValueAsString() {
        // A map with "a" to "1" and "b" to null prints as "a:1, b:"; a null key prints as null.
        return value == null ? null : value.entrySet().stream()
                .map(entry -> entry.getKey() + ":" + Objects.toString(entry.getValue(), ""))
                .collect(Collectors.joining(", "));
    }

    @Override
    public Map<String, String> getEmptyValue() {
        // A new empty map is returned on each call, so callers don't share it.
        return new LinkedHashMap<>();
    }
}
