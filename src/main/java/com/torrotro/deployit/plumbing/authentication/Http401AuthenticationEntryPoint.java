package com.torrotro.deployit.plumbing.authentication;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint;

public class Http401AuthenticationEntryPoint extends BasicAuthenticationEntryPoint {

    /**
     * Custom implementation which prevents sending a HTTP WWW-Authenticate header in case the
     * X-HTTP-Auth-Override header is present and set to "true", or the client accepts an event stream.
     * A locked account is answered with status 423.
     */
    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException {
        // Both override checks compare exact strings: the header must be exactly "true" and Accept
        // must be exactly the event-stream type, so a list of media types in Accept does not
        // match.
        String requestedWith = request.getHeader("X-HTTP-Auth-Override");
        String acceptValue = request.getHeader(HttpHeaders.ACCEPT);
        if ("true".equals(requestedWith) || MediaType.TEXT_EVENT_STREAM_VALUE.equals(acceptValue)) {
            // Answering through sendError directly skips the parent, so no WWW-Authenticate header
            // is set and the client gets a plain 401 without a credentials prompt.
            response.sendError(HttpStatus.UNAUTHORIZED.value(), HttpStatus.UNAUTHORIZED.getReasonPhrase());
        } else {
            // The locked check only applies when no override is present; an overridden request
            // with a locked account still gets 401, not 423.
            if (authException instanceof LockedException) {
                response.sendError(HttpStatus.LOCKED.value(), authException.getMessage());
            } else {
                // Falls back to the standard Basic behaviour, which adds the WWW-Authenticate
                // challenge.
                super.commence(request, response, authException);
            }
        }
    }
}
