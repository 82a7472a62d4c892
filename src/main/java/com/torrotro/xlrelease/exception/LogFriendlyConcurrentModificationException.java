package com.torrotro.xlrelease.exception;

import java.util.ConcurrentModificationException;

/**
 * Someone else changed the item since it was read; logged by message alone.
 */
public class LogFriendlyConcurrentModificationException extends ConcurrentModificationException {
    public LogFriendlyConcurrentModificationException(String message) {
        super(message);
    }
}
