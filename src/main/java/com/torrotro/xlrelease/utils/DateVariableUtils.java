package com.torrotro.xlrelease.utils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Reads the value of a date variable given as text.
 */
public final class DateVariableUtils {
    private DateVariableUtils() {
    }

    /**
     * Parses an ISO-8601 date: with an offset ({@code 2026-01-31T10:15:00Z},
     * {@code 2026-01-31T10:15:00+01:00}), a local date and time or a date alone (read in the
     * server's time zone), or a number of milliseconds since the epoch. Null or blank gives null.
     *
     * @throws IllegalArgumentException when the text is no date
     */
    public static Date parseDate(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String value = text.trim();
        try {
            return Date.from(OffsetDateTime.parse(value).toInstant());
        } catch (DateTimeParseException notWithOffset) {
            // tried next
        }
        try {
            return Date.from(Instant.parse(value));
        } catch (DateTimeParseException notAnInstant) {
            // tried next
        }
        try {
            return Date.from(LocalDateTime.parse(value).atZone(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException notLocal) {
            // tried next
        }
        try {
            return Date.from(LocalDate.parse(value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException notADay) {
            // tried next
        }
        try {
            return new Date(Long.parseLong(value));
        } catch (NumberFormatException notANumber) {
            throw new IllegalArgumentException(String.format("'%s' is not a date; expected ISO-8601, such as 2026-01-31T10:15:00Z", text));
        }
    }
}
