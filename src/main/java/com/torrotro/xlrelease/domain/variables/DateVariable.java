/*
 * Holds a date variable's value as a java.util.Date and converts untyped input into it. Dates are
 * kept as they are, calendars and Long or Integer millisecond counts become dates, and text is
 * parsed as an ISO 8601 date-time. As text, the value is printed in ISO 8601.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.Calendar;
import java.util.Date;

import jakarta.xml.bind.DatatypeConverter;

/**
 * A date-and-time variable. As text its value is written in ISO 8601.
 */
@Metadata(label = "Date", description = "A variable holding a date and time.")
public class DateVariable extends Variable {
    @Property
    private Date value;

    public DateVariable() {
    }

    @Override
    public Date getValue() {
        return value;
    }

    public void setValue(Date value) {
        this.value = value;
    }

    /**
     * Accepts a date, a calendar, a number of milliseconds since the epoch or an ISO 8601 text; an
     * empty text sets no value.
     */
    @Override
    public void setUntypedValue(Object value) {
        if (value == null) {
            this.value = null;
        } else if (value instanceof Date date) {
            this.value = date;
        } else if (value instanceof Calendar calendar) {
            this.value = calendar.getTime();
        } else if (value instanceof Long || value instanceof Integer) {
            // Only Long and Integer count as milliseconds, and other number types reach the error
            // branch. For example, 0 gives the epoch instant.
            this.value = new Date(((Number) value).longValue());
        } else if (value instanceof String text) {
            // Blank text clears the value. Other text is trimmed and parsed, and text that is not
            // ISO 8601 makes the parser throw IllegalArgumentException.
            this.value = text.isBlank() ? null : DatatypeConverter.parseDateTime(text.trim()).getTime();
        } else {
            throw notConvertible(value);
        }
    }

    @Override
    public boolean isValueAssignableFrom(Object value) {
        // Stricter than setUntypedValue: only a Date or null counts as assignable as is.
        return value == null || value instanceof Date;
    }

    @Override
    public String getValueAsString() {
        if (value == null) {
            return null;
        }
        // The calendar uses the JVM's default time zone, so the printed offset depends on the
        // server's zone while the instant stays the same.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(value);
        return DatatypeConverter.printDateTime(calendar);
    }
}
