package com.torrotro.xlrelease.exception;

/**
 * A resource limit of the tenant would be exceeded; nothing was changed.
 */
public class RateLimitReachedException extends RuntimeException {

    public RateLimitReachedException(String message) {
        super(message);
    }
}
