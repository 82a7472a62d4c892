/*
 * Stand-in for the maker's "already exists" error, which cannot be had here.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 409)
public class ItemAlreadyExistsException extends RuntimeException {
    public ItemAlreadyExistsException(String messageFormat, Object... args) {
        super(String.format(messageFormat, args));
    }
}
