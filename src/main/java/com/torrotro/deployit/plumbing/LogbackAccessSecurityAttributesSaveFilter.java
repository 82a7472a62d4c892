package com.torrotro.deployit.plumbing;

import com.torrotro.deployit.security.Permissions;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Saves the name of the authenticated user as the request attribute {@value #USERNAME_ATTRIBUTE}
 * once the request is handled, so the access log (XlrRequestLog), written after the security
 * context is cleared, can print it: {@code %reqAttribute{username}} in conf/logback-access.xml.
 * It must run inside the security-context filter to see the user.
 */
public class LogbackAccessSecurityAttributesSaveFilter extends OncePerRequestFilter {
    public static final String USERNAME_ATTRIBUTE = "username";

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        try {
            filterChain.doFilter(request, response);
        } finally {
            String username = Permissions.getAuthenticatedUserName();
            if (username != null) {
                request.setAttribute(USERNAME_ATTRIBUTE, username);
            }
        }
    }
}
