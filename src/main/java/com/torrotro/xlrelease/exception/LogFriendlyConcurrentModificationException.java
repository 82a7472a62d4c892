package com.torrotro.xlrelease.exception;

import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

import java.util.ConcurrentModificationException;

/**
 * Someone else changed the item since it was read; logged by message alone. Answered as a conflict.
 */
@HttpResponseCodeResult(statusCode = 409)
public class LogFriendlyConcurrentModificationException extends ConcurrentModificationException {
    public LogFriendlyConcurrentModificationException(String message) {
        super(message);
    }
}
