package com.torrotro.xlrelease.variable;

/**
 * A variable value, and whether it was met as a {@code ${key}} reference (so freezing the value
 * records the variable as used).
 */
public class ValueWithInterpolation {
    private final String value;
    private final boolean interpolated;

    public ValueWithInterpolation(String value, boolean interpolated) {
        this.value = value;
        this.interpolated = interpolated;
    }

    public String getValue() {
        return value;
    }

    public boolean isInterpolated() {
        return interpolated;
    }
}
