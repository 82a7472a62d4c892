/*
 * Stand-in for the maker's key store error, which cannot be had here: the password-encryption key
 * store could not be written or read.
 */
package com.torrotro.deployit.util;

public class DeployitKeyStoreException extends RuntimeException {
    public DeployitKeyStoreException(String message) {
        super(message);
    }

    public DeployitKeyStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
