package com.torrotro.xlrelease.user;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Who does something: the authenticated user of the current request, or a fixed system author.
 */
public class User {
    /** The user of the current security context; its name is null outside a request. */
    public static final User AUTHENTICATED_USER = new User(null) {
        @Override
        public String getName() {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            return authentication == null || authentication instanceof AnonymousAuthenticationToken ? null : authentication.getName();
        }
    };
    /** The author of the comments that hold script output. */
    public static final User LOG_OUTPUT = new User("log-output");

    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
