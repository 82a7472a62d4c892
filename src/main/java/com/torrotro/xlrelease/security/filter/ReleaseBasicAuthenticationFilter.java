package com.torrotro.xlrelease.security.filter;

import com.torrotro.deployit.plumbing.authentication.Http401AuthenticationEntryPoint;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

/**
 * HTTP Basic authentication, failures answered by the entry point. Basic credentials with a blank
 * user name carry a personal access token, which {@link PATAuthenticationFilter} has handled, so
 * they are left alone here.
 */
public class ReleaseBasicAuthenticationFilter extends BasicAuthenticationFilter {

    public ReleaseBasicAuthenticationFilter(AuthenticationManager authenticationManager, Http401AuthenticationEntryPoint authenticationEntryPoint) {
        super(authenticationManager, authenticationEntryPoint);
    }

    @Override
    protected boolean authenticationIsRequired(String username) {
        return !username.isBlank() && super.authenticationIsRequired(username);
    }
}
