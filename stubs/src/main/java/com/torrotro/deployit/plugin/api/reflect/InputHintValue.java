/*
 * Stand-in for the maker's type-system input hint value, which cannot be had here.
 */
package com.torrotro.deployit.plugin.api.reflect;

public class InputHintValue {
    private final String label;
    private final String value;

    public InputHintValue(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
