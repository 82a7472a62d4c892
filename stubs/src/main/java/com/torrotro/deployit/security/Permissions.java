/*
 * Stand-in for the maker's security helpers, which cannot be had here: reads the current
 * authentication from the Spring security context, and tells where permissions may be granted.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.security.permission.Permission;

import java.util.Collection;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public final class Permissions {
    private Permissions() {
    }

    public static Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    /** The name of the current user, or null when nobody is authenticated. */
    public static String getAuthenticatedUserName() {
        Authentication authentication = getAuthentication();
        if (authentication == null || !authentication.isAuthenticated() || authentication instanceof AnonymousAuthenticationToken) {
            return null;
        }
        return authentication.getName();
    }

    /**
     * The permissions that can NOT be granted on the security alias: on the global alias
     * ({@link Permission#GLOBAL}) only global permissions apply, on any other (the id of a secured
     * CI) only the permissions that are not global. The flag is not read by this stand-in: the
     * alias alone decides.
     */
    public static Collection<Permission> isApplicableTo(Collection<Permission> permissions, String securityAlias, boolean ignored) {
        boolean global = Permission.GLOBAL.equals(securityAlias);
        return permissions.stream().filter(permission -> global != Permission.GLOBAL.equals(permission.getLevel())).toList();
    }
}
