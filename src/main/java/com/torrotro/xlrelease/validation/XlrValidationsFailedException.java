package com.torrotro.xlrelease.validation;

/**
 * The validation of a CI failed: an expected user error.
 */
public class XlrValidationsFailedException extends RuntimeException {
    public XlrValidationsFailedException(String message) {
        super(message);
    }
}
