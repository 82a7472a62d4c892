/*
 * Wraps Spring's LDAP authentication provider. It adds two settings that it only stores and
 * exposes: a group email provider and an attribute name for external ids. It also changes one
 * failure: an InternalAuthenticationServiceException from the parent is rethrown as a plain
 * AuthenticationServiceException with the same message and cause.
 */
package com.torrotro.xlrelease.security.authentication;

import com.torrotro.xlrelease.principaldata.LdapGroupEmailProvider;

import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.ldap.authentication.LdapAuthenticator;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;

public class LdapAuthenticationProvider extends org.springframework.security.ldap.authentication.LdapAuthenticationProvider {

    /**
     * Only the three-argument constructor sets this, so the other constructors leave it null.
     */
    private LdapGroupEmailProvider groupEmailProvider;

    /**
     * Stays null until setExternalIdAttribute is called.
     */
    private String externalIdAttribute;

    public LdapAuthenticationProvider(LdapAuthenticator authenticator, LdapAuthoritiesPopulator authoritiesPopulator, LdapGroupEmailProvider groupEmailProvider) {
        super(authenticator, authoritiesPopulator);
        this.groupEmailProvider = groupEmailProvider;
    }

    public LdapAuthenticationProvider(LdapAuthenticator authenticator, LdapAuthoritiesPopulator authoritiesPopulator) {
        super(authenticator, authoritiesPopulator);
    }

    public LdapAuthenticationProvider(LdapAuthenticator authenticator) {
        super(authenticator);
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // Under a Spring ProviderManager, an InternalAuthenticationServiceException stops the
        // search across providers, while a plain AuthenticationServiceException lets later
        // providers be tried. The rethrow carries the original cause, not the caught exception
        // itself.
        try {
            return super.authenticate(authentication);
        } catch (InternalAuthenticationServiceException e) {
            throw new AuthenticationServiceException(e.getMessage(), e.getCause());
        }
    }

    public LdapGroupEmailProvider getGroupEmailProvider() {
        return groupEmailProvider;
    }

    public String getExternalIdAttribute() {
        return externalIdAttribute;
    }

    public void setExternalIdAttribute(final String externalIdAttribute) {
        this.externalIdAttribute = externalIdAttribute;
    }
}
