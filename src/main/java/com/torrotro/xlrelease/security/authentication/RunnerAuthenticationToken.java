/*
 * Carries a runner's raw token as its credentials, with no principal and no authorities, and stays
 * unauthenticated.
 */
package com.torrotro.xlrelease.security.authentication;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;

/**
 * The token a remote runner sends, before authentication.
 */
public class RunnerAuthenticationToken extends AbstractAuthenticationToken {
    private String token;

    public RunnerAuthenticationToken(String token) {
        super(AuthorityUtils.NO_AUTHORITIES);
        this.token = token;
    }

    @Override
    public Object getCredentials() {
        return token;
    }

    @Override
    public Object getPrincipal() {
        return null;
    }

    @Override
    public void eraseCredentials() {
        super.eraseCredentials();
        // The token is the only credential, so it is cleared too; getCredentials then returns
        // null.
        token = null;
    }
}
