package com.torrotro.xlrelease.security;

/**
 * The user and password a script runs as; the password is left out of {@link #toString()}.
 */
public record UsernamePassword(String username, String password) {

    public static UsernamePassword apply(String username, String password) {
        return new UsernamePassword(username, password);
    }

    @Override
    public String toString() {
        return "UsernamePassword(" + username + ", ********)";
    }
}
