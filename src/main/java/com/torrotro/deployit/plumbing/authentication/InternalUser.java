/*
 * Authenticated principal identified only by a username that is checked for null at construction;
 * that username is its name, its string form and the sole basis of equality and hashing, so two
 * instances with equal usernames are interchangeable in sets and maps.
 */
package com.torrotro.deployit.plumbing.authentication;

import com.torrotro.deployit.checks.Checks;

import java.io.Serializable;

import org.springframework.security.core.AuthenticatedPrincipal;

public class InternalUser implements AuthenticatedPrincipal, Serializable {

    private final String username;

    public InternalUser(final String username) {
        Checks.checkNotNull(username, "username should not be null");
        this.username = username;
    }

    @Override
    public String toString() {
        return username;
    }

    @Override
    public String getName() {
        return username;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof InternalUser user && username.equals(user.username);
    }

    @Override
    public int hashCode() {
        return username.hashCode();
    }
}
