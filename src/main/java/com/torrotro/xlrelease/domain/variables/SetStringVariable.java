/*
 * A set-of-texts variable: it keeps distinct texts in insertion order and turns any collection
 * into such a set. Typed setters copy what they are given, and untyped input is converted element
 * by element. The value is joined with commas for display.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A variable holding a set of distinct texts.
 */
@Metadata(label = "Set", description = "A variable holding a set of texts.")
public class SetStringVariable extends Variable {
    @Property
    private Set<String> value = new LinkedHashSet<>();

    public SetStringVariable() {
    }

    @Override
    public Set<String> getValue() {
        return value;
    }

    public void setValue(Set<String> value) {
        // Copies into a new LinkedHashSet, so later changes to the caller's set do not reach this
        // variable; null stays null rather than becoming empty.
        this.value = value == null ? null : new LinkedHashSet<>(value);
    }

    /** Accepts any collection; its elements are written as text and duplicates dropped. */
    @Override
    public void setUntypedValue(Object value) {
        if (value == null) {
            this.value = null;
        } else if (value instanceof Collection<?> values) {
            Set<String> texts = new LinkedHashSet<>();
            // Null elements stay null rather than becoming "null". Conversion happens before the
            // set drops duplicates, so [1, "1", 2] becomes {"1", "2"}.
            values.forEach(element -> texts.add(Objects.toString(element, null)));
            this.value = texts;
        } else {
            throw notConvertible(value);
        }
    }

    /** A list of texts is accepted too, as JSON has no sets. */
    @Override
    public boolean isValueAssignableFrom(Object value) {
        // && binds tighter than ||, so null, or a collection whose elements are all texts or
        // nulls, can be set directly; an empty list passes too.
        return value == null || value instanceof Collection<?> values && values.stream().allMatch(element -> element == null || element instanceof String);
    }

    @Override
    public String getValueAsString() {
        // Null elements show as empty text: {"a", null, "b"} gives "a, , b".
        return value == null ? null : String.join(", ", value.stream().map(element -> Objects.toString(element, "")).toList());
    }

    @Override
    public Set<String> getEmptyValue() {
        // A new set on each call, so callers never share one empty value.
        return new LinkedHashSet<>();
    }
}
