// Stand-in for the maker's personal access token authentication: the raw token before, its user and expiry after.
package com.torrotro.deployit.security.authentication;

import java.util.Collection;
import java.util.Date;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;

public class PersonalAuthenticationToken extends AbstractAuthenticationToken {
    private final Object principal;
    private final Date expiryDate;
    private String token;

    /** A token as sent by a client, not authenticated yet. */
    public PersonalAuthenticationToken(String token) {
        super(AuthorityUtils.NO_AUTHORITIES);
        this.principal = null;
        this.expiryDate = null;
        this.token = token;
    }

    /** The authenticated user of a token; a null expiry date means the token never expires. */
    public PersonalAuthenticationToken(Object principal, Date expiryDate, Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.principal = principal;
        this.expiryDate = expiryDate;
        setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        return token;
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    @Override
    public void eraseCredentials() {
        super.eraseCredentials();
        token = null;
    }
}
