package com.torrotro.xlrelease.authentication;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.plumbing.authentication.InternalUser;
import com.torrotro.xlrelease.repository.CustomPersistentTokenRepository;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.RememberMeAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.authentication.rememberme.PersistentTokenBasedRememberMeServices;

/**
 * Remember-me through the persistent tokens of the repository. Without SSL the cookie is Secure
 * only when secure cookies are configured (under SSL it follows the request). A remembered login
 * has the same principal as a password login, an {@link InternalUser}.
 */
public class XlPersistentTokenRememberMeServices extends PersistentTokenBasedRememberMeServices {

    public XlPersistentTokenRememberMeServices(String key, UserDetailsService userDetailsService, CustomPersistentTokenRepository tokenRepository, ServerConfiguration serverConfiguration) {
        super(key, userDetailsService, tokenRepository);
        if (!serverConfiguration.isSsl()) {
            setUseSecureCookie(serverConfiguration.isSecureCookieEnabled());
        }
    }

    @Override
    protected Authentication createSuccessfulAuthentication(HttpServletRequest request, UserDetails user) {
        RememberMeAuthenticationToken authentication = new RememberMeAuthenticationToken(getKey(), new InternalUser(user.getUsername()), user.getAuthorities());
        authentication.setDetails(getAuthenticationDetailsSource().buildDetails(request));
        return authentication;
    }
}
