/*
 * Holds a whole-number variable as an Integer and converts untyped input into it. Integral boxed
 * types are narrowed exactly, other numbers must have no fraction and fit an int, and text is
 * parsed after trimming. Overflow or a fraction surfaces as IllegalArgumentException naming the
 * variable's key.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A whole-number variable.
 */
@Metadata(label = "Number", description = "A variable holding a whole number.")
public class IntegerVariable extends Variable {
    @Property
    private Integer value;

    public IntegerVariable() {
    }

    @Override
    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    /**
     * Accepts a number without fraction that fits an int, or such a number written as text; an
     * empty text sets no value.
     */
    @Override
    public void setUntypedValue(Object value) {
        try {
            if (value == null) {
                this.value = null;
            } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                this.value = ((Number) value).intValue();
            } else if (value instanceof Long number) {
                this.value = Math.toIntExact(number);
            } else if (value instanceof BigInteger number) {
                this.value = number.intValueExact();
            } else if (value instanceof Number number) {
                // Other numbers, such as Double, Float or BigDecimal, go through their decimal
                // text. 3.0 becomes 3, while 3.5 or 1e10 throw ArithmeticException, which is
                // rethrown below.
                this.value = new BigDecimal(number.toString()).intValueExact();
            } else if (value instanceof String text) {
                // Integer.valueOf rejects fractional or out-of-range text with
                // NumberFormatException. That exception is not caught here but is already an
                // IllegalArgumentException.
                this.value = text.isBlank() ? null : Integer.valueOf(text.trim());
            } else {
                throw notConvertible(value);
            }
        } catch (ArithmeticException e) {
            // Only the exact-conversion failures of the Long, BigInteger and decimal branches land
            // here, and the message shows the raw input, such as 3000000000.
            throw new IllegalArgumentException(String.format("Value %s of variable '%s' is not a whole number that fits an integer", value, key), e);
        }
    }

    @Override
    public boolean isValueAssignableFrom(Object value) {
        if (value == null || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return true;
        } else if (value instanceof Long number) {
            // A Long passes only within the int range, so 42L is true and 3000000000L is false.
            // Other numbers and text return false even when setUntypedValue could convert them.
            return number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE;
        }
        return false;
    }
}
