/*
 * Stand-in for the maker's permission enforcer, which cannot be had here: answers whether an
 * authentication is the server's administrator, the built-in "admin" account that setup creates.
 */
package com.torrotro.deployit.security;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

@Component
public class PermissionEnforcer {
    public static final String ADMIN_USERNAME = "admin";

    public boolean isAdmin(Authentication authentication) {
        return authentication != null && authentication.isAuthenticated()
                && !(authentication instanceof AnonymousAuthenticationToken)
                && ADMIN_USERNAME.equalsIgnoreCase(authentication.getName());
    }
}
