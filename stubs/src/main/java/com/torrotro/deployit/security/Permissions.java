/*
 * Stand-in for the maker's security helpers, which cannot be had here: reads the current
 * authentication from the Spring security context.
 */
package com.torrotro.deployit.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public final class Permissions {
    private Permissions() {
    }

    public static Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }
}
