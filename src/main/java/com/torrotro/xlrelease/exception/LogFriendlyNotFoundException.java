/*
 * A not-found error with both a plain-message form and a format-with-arguments form.
 */
package com.torrotro.xlrelease.exception;

import com.torrotro.deployit.exception.NotFoundException;

/**
 * Something asked for does not exist; logged by message alone.
 */
public class LogFriendlyNotFoundException extends NotFoundException {
    public LogFriendlyNotFoundException(String message) {
        // The message goes in as an argument to "%s", so a percent sign in it is not read as a
        // format code: "50% done" comes out as it is.
        super("%s", message);
    }

    public LogFriendlyNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Here the first argument is a format, and args are put into it.
     */
    public LogFriendlyNotFoundException(String messageFormat, Object... args) {
        super(messageFormat, args);
    }
}
