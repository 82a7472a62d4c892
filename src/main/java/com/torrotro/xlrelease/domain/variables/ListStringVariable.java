/*
 * Holds a variable's value as a list of texts. Any collection given untyped is converted element
 * by element to text in iteration order. Only a list whose elements are all texts or null is
 * assignable as is. The setters keep null as null, and as text the elements are joined with a
 * comma and a space.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * A variable holding an ordered list of texts.
 */
@Metadata(label = "List", description = "A variable holding a list of texts.")
public class ListStringVariable extends Variable {
    @Property
    private List<String> value = new ArrayList<>();

    public ListStringVariable() {
    }

    @Override
    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        // The copy keeps the caller's list and this value independent. Null stays null instead of
        // becoming empty.
        this.value = value == null ? null : new ArrayList<>(value);
    }

    /** Accepts any collection; its elements are written as text. */
    @Override
    public void setUntypedValue(Object value) {
        if (value == null) {
            this.value = null;
        } else if (value instanceof Collection<?> values) {
            List<String> texts = new ArrayList<>();
            // Null elements stay null instead of becoming the text null. For example, [1, null,
            // "a"] becomes ["1", null, "a"].
            values.forEach(element -> texts.add(Objects.toString(element, null)));
            this.value = texts;
        } else {
            throw notConvertible(value);
        }
    }

    @Override
    public boolean isValueAssignableFrom(Object value) {
        // A list with a non-text element, such as [1], returns false even though setUntypedValue
        // would accept it.
        return value == null || value instanceof List<?> values && values.stream().allMatch(element -> element == null || element instanceof String);
    }

    @Override
    public String getValueAsString() {
        // Null elements print as empty text, so ["a", null, "b"] gives "a, , b". An empty list
        // gives the empty string.
        return value == null ? null : String.join(", ", value.stream().map(element -> Objects.toString(element, "")).toList());
    }

    @Override
    public List<String> getEmptyValue() {
        // A new list is returned on each call, so callers don't share it.
        return new ArrayList<>();
    }
}
