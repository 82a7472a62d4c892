package com.torrotro.deployit.plumbing.authentication;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;

/**
 * Ends the session and the security context after the logout handlers (remember-me, CSRF token,
 * event) ran, none of which does, and answers 200 without redirecting.
 */
public class WithoutRedirectLogoutSuccessHandler implements LogoutSuccessHandler {
    private final SecurityContextLogoutHandler securityContextLogoutHandler = new SecurityContextLogoutHandler();

    @Override
    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
        securityContextLogoutHandler.logout(request, response, authentication);
        response.setStatus(HttpServletResponse.SC_OK);
    }
}
