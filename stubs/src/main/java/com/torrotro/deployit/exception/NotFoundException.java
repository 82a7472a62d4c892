/*
 * Stand-in for the maker's "not found" error, which cannot be had here.
 */
package com.torrotro.deployit.exception;

import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 404)
public class NotFoundException extends RuntimeException {
    public NotFoundException(String messageFormat, Object... args) {
        super(String.format(messageFormat, args));
    }

    protected NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
