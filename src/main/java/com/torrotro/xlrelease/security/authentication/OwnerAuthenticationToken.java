/*
 * An authentication token for running workflow tasks as their owner. The two-argument constructor
 * builds the request: no authorities and not authenticated. The three-argument one builds the
 * result of authentication, which carries authorities and is marked authenticated.
 */
package com.torrotro.xlrelease.security.authentication;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;

/**
 * Runs the automated tasks of a workflow as its owner, who gives no password.
 */
public class OwnerAuthenticationToken extends AbstractAuthenticationToken {
    private final Object principal;
    private final Object credentials;

    /** The owner to authenticate. */
    public OwnerAuthenticationToken(Object owner, Object credentials) {
        // An empty authority set; such a token stays unauthenticated.
        super(AuthorityUtils.NO_AUTHORITIES);
        this.principal = owner;
        this.credentials = credentials;
    }

    /** The authenticated owner. */
    public OwnerAuthenticationToken(Object principal, Object credentials, Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.principal = principal;
        this.credentials = credentials;
        // Only this constructor marks the token authenticated.
        setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        return credentials;
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }
}
