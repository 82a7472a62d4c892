package com.torrotro.xlrelease.exception;

import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

/**
 * A resource limit of the tenant would be exceeded; nothing was changed.
 */
@HttpResponseCodeResult(statusCode = 429)
public class RateLimitReachedException extends RuntimeException {

    public RateLimitReachedException(String message) {
        super(message);
    }
}
