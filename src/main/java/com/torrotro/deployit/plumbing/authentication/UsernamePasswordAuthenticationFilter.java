/*
 * Login filter for POST /login that reads a username and password from either a JSON object body
 * or a form-encoded body and passes them as a username/password token to the filter's
 * authentication manager. The request's content type picks the reader. A missing, unparsable or
 * unsupported type, or a non-POST method, is rejected with an AuthenticationServiceException.
 * Usernames are trimmed, passwords are passed as sent, and a missing field becomes an empty
 * string. Reading failures are logged and rethrown as authentication exceptions, so the base
 * filter handles them as failed logins.
 */
package com.torrotro.deployit.plumbing.authentication;

import com.torrotro.xlrelease.serialization.json.jackson.CustomJsonMapper;

import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.ParseException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

public class UsernamePasswordAuthenticationFilter extends AbstractAuthenticationProcessingFilter {

    private static final Logger logger = LoggerFactory.getLogger(UsernamePasswordAuthenticationFilter.class);

    private static final ObjectMapper objectMapper = CustomJsonMapper.builder().build();

    public UsernamePasswordAuthenticationFilter() {
        // Only POST requests matching /login reach attemptAuthentication; the base filter passes
        // every other request down the chain.
        super(PathPatternRequestMatcher.pathPattern(HttpMethod.POST, "/login"));
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
        if (!"POST".equals(request.getMethod())) {
            throw new AuthenticationServiceException("Authentication method must be a POST got: " + request.getMethod());
        }
        String contentType = request.getContentType();
        if (request.getContentType() == null) {
            throw new AuthenticationServiceException("Authentication payload no content type set (expecting application/json)");
        }
        try {
            // ContentType parses the header and match compares only type and subtype, so
            // "application/json; charset=UTF-8" still selects the JSON reader.
            ContentType type = new ContentType(contentType);
            if (type.match("application/json")) {
                return getAuthenticationJson(request);

            } else if (type.match("application/x-www-form-urlencoded")) {
                return getAuthenticationFormEncoded(request);
            } else {
                throw new AuthenticationServiceException("Content type must be either `application/json` or `application/x-www-form-urlencoded` got: " + contentType);
            }
        } catch (ParseException e) {
            // A header without a type/subtype pair, such as "json", fails to parse and is reported
            // with the raw header value.
            throw new AuthenticationServiceException("Problem parsing content type: " + contentType, e);
        }
    }

    private Authentication getAuthenticationJson(final HttpServletRequest request) {
        try {
            InputStream is = request.getInputStream();
            // The body must be a JSON object; a null body or a non-string or null username fails
            // below and is answered like an unreadable payload.
            Map<String, String> data = objectMapper.readValue(is, Map.class);
            // Absent keys default to empty strings, and only the username is trimmed, so "  bob "
            // logs in as "bob" while spaces in the password are kept.
            String username = data.getOrDefault("username", "");
            username = username.trim();
            String password = data.getOrDefault("password", "");

            return getAuthentication(request, username, password);
        } catch (JacksonException | ClassCastException | NullPointerException e) {
            // Parse and type problems are logged at error level with the stack trace, whereas I/O
            // problems below are logged only at debug level with the message.
            logger.error("Problem decoding username/password", e);
            throw new AuthenticationServiceException("Could not parse authentication payload", e);
        } catch (IOException e) {
            logger.debug("I/O problem decoding username/password {}", e.getMessage());
            throw new AuthenticationServiceException("I/O problem decoding username/password", e);
        }
    }

    private Authentication getAuthenticationFormEncoded(final HttpServletRequest request) {
        try {
            // For a form-encoded POST, getParameter reads the body fields, and
            // getRequestParamOrEmpty turns a missing field into an empty string.
            String username = getRequestParamOrEmpty(request, "username").trim();
            String password = getRequestParamOrEmpty(request, "password");
            return getAuthentication(request, username, password);
        } catch (Exception e) {
            // getAuthentication runs inside this try, so a rejection from the authentication
            // manager, such as bad credentials, is also logged and rethrown as an
            // AuthenticationServiceException, while on the JSON path it propagates unchanged.
            logger.error("problem reading username and/or password {}", e.getMessage());
            throw new AuthenticationServiceException("problem reading username and/or password.", e);
        }
    }

    private String getRequestParamOrEmpty(final HttpServletRequest request, String parameter) {
        String parameterValue = request.getParameter(parameter);
        if (parameterValue != null) {
            return parameterValue;
        }
        return "";
    }

    private Authentication getAuthentication(final HttpServletRequest request, final String username, final String password) {
        var authRequest = new UsernamePasswordAuthenticationToken(username, password);
        // Details come from the base filter's details source, by default the remote address and
        // session id, so providers can see where the login came from.
        authRequest.setDetails(authenticationDetailsSource.buildDetails(request));
        // The manager must be set on the filter before it handles requests; its result or
        // exception becomes the result of this method.
        return this.getAuthenticationManager().authenticate(authRequest);
    }
}
