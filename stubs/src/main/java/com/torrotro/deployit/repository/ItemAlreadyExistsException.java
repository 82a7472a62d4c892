/*
 * Stand-in for the maker's "already exists" error, which cannot be had here.
 */
package com.torrotro.deployit.repository;

public class ItemAlreadyExistsException extends RuntimeException {
    public ItemAlreadyExistsException(String messageFormat, Object... args) {
        super(String.format(messageFormat, args));
    }
}
