/*
 * Logout hook that only sets the response status to 401 Unauthorized, ignoring the request and
 * authentication and writing no body.
 */
package com.torrotro.deployit.plumbing.authentication;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutHandler;

public class SessionExpiredLogoutHandler implements LogoutHandler {

    @Override
    public void logout(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }
}
