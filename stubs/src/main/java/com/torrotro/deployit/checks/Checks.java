/*
 * Stand-in for the maker's precondition helpers, which cannot be had here: a failed check throws
 * IncorrectArgumentException with the formatted message.
 */
package com.torrotro.deployit.checks;

import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

public final class Checks {
    private Checks() {
    }

    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new IncorrectArgumentException(message);
        }
    }

    public static void checkArgument(boolean condition, String format, Object... args) {
        if (!condition) {
            throw new IncorrectArgumentException(String.format(format, args));
        }
    }

    public static void checkTrue(boolean condition, String format, Object... args) {
        checkArgument(condition, format, args);
    }

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new IncorrectArgumentException(message);
        }
        return value;
    }

    @HttpResponseCodeResult(statusCode = 400)
    public static class IncorrectArgumentException extends RuntimeException {
        public IncorrectArgumentException(String message) {
            super(message);
        }
    }
}
