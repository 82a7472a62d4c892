/*
 * Stand-in for the maker's "item in conflict" error, which cannot be had here.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 409)
public class ItemConflictException extends RuntimeException {
    public ItemConflictException(String messageFormat, Object... args) {
        super(String.format(messageFormat, args));
    }
}
