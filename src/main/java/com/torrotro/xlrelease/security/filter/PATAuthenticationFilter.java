/*
 * Authenticates a request with a personal access token. The token is read first from the
 * configured header and, failing that, from a Basic Authorization header whose username is blank.
 * A found token is wrapped in a PersonalAuthenticationToken with request details and passed to the
 * AuthenticationManager. The result is stored in a new SecurityContext before the chain continues.
 * Requests without a token pass through untouched so later filters can still authenticate them. A
 * rejected token clears the context and goes to the entry point instead of the rest of the chain.
 */
package com.torrotro.xlrelease.security.filter;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.security.authentication.PersonalAuthenticationToken;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.security.web.authentication.www.BasicAuthenticationConverter;
import org.springframework.util.Assert;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Processes a Personal Access Token (PAT) provided in a request header to authenticate a user.
 * <p>
 * This filter can obtain the token from either the configured custom header
 * or from the standard HTTP {@code Authorization: Basic} header with an empty username.
 */
public class PATAuthenticationFilter extends OncePerRequestFilter {

    private final AuthenticationEntryPoint authenticationEntryPoint;
    private final AuthenticationManager authenticationManager;
    private final AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource =
            new WebAuthenticationDetailsSource();
    /**
     * Used only as the fallback token source, never to log in with an ordinary username and
     * password.
     */
    private final BasicAuthenticationConverter authenticationConverter = new BasicAuthenticationConverter();
    private final String header;

    public PATAuthenticationFilter(final AuthenticationManager authenticationManager,
                                   final AuthenticationEntryPoint authenticationEntryPoint,
                                   final String header) {
        Assert.notNull(authenticationManager, "authenticationManager cannot be null");
        Assert.notNull(authenticationEntryPoint, "authenticationEntryPoint cannot be null");
        Assert.hasText(header, "header cannot be empty");

        this.authenticationManager = authenticationManager;
        this.authenticationEntryPoint = authenticationEntryPoint;
        this.header = header;
    }

    @Override
    protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response,
                                    final FilterChain filterChain) throws ServletException, IOException {
        // The custom header wins; the Basic header is read only when the custom header is absent.
        String token = getTokenFromHeader(request);
        if (token == null) {
            token = getTokenFromAuthorization(request);
        }
        // No token from either source, so the request continues unauthenticated and later filters
        // can handle it.
        if (token == null) {
            logger.trace("Did not process request since did not find personal access token");
            filterChain.doFilter(request, response);
            return;
        }

        try {
            final PersonalAuthenticationToken authenticationToken = new PersonalAuthenticationToken(token);
            authenticationToken.setDetails(this.authenticationDetailsSource.buildDetails(request));

            final Authentication authenticationResult = this.authenticationManager.authenticate(authenticationToken);

            // A new context is built instead of changing the current one, which other threads may
            // share.
            final SecurityContext context = SecurityContextHolder.createEmptyContext();
            context.setAuthentication(authenticationResult);
            SecurityContextHolder.setContext(context);
            logger.debug(String.format("Set SecurityContextHolder to %s", authenticationResult));

            // This runs before the chain continues, since headers cannot be added once a
            // downstream component has committed the response.
            setTokenExpiryHeader(response, authenticationResult);

            // This call is inside the try, so an AuthenticationException raised later in the chain
            // is also handled by the catch below.
            filterChain.doFilter(request, response);
        } catch (final AuthenticationException ex) {
            // Clears any partly set context; the chain is not continued, and the response is left
            // to the entry point.
            SecurityContextHolder.clearContext();
            logger.trace("Failed to process authentication request", ex);
            this.authenticationEntryPoint.commence(request, response, ex);
        }
    }

    private String getTokenFromHeader(final HttpServletRequest request) {
        return request.getHeader(header);
    }

    /**
     * Returns the Basic password as the token only when the username is blank. Credentials
     * ":abc123" yield "abc123", while "user:secret" yields null and is left to other filters.
     */
    private String getTokenFromAuthorization(final HttpServletRequest request) {
        UsernamePasswordAuthenticationToken token = authenticationConverter.convert(request);
        // Null when there is no Authorization header or it does not use the Basic scheme.
        if (null == token) {
            logger.trace("Did not find username and password in Basic Authorization header");
            return null;
        } else if (Strings.isNotBlank(token.getPrincipal().toString())) {
            logger.trace(String.format("Found '%s' in Basic Authorization header", token.getPrincipal().toString()));
            return null;
        }

        logger.trace("Found personal access token in Basic Authorization header");
        return token.getCredentials().toString();
    }

    /**
     * Writes the expiry as an HTTP date from its epoch milliseconds. This happens only when the
     * result is a PersonalAuthenticationToken whose expiry is set.
     */
    private void setTokenExpiryHeader(final HttpServletResponse response, final Authentication authentication) {
        if (authentication instanceof PersonalAuthenticationToken pat) {
            if (null != pat.getExpiryDate()) {
                response.setDateHeader("Release-Personal-Token-Expiration", pat.getExpiryDate().getTime());
            }
        }
    }
}
