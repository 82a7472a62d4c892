package com.torrotro.xlrelease.authentication;

import org.springframework.security.core.AuthenticationException;

/**
 * A token that does not have the form of its kind, refused before any look-up.
 */
public class InvalidTokenException extends AuthenticationException {

    public InvalidTokenException(String message) {
        super(message);
    }
}
