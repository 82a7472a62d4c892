/*
 * Authenticates runners from a token in a single configured header, accepting it only if it starts
 * with the RRA token-type prefix. A valid token becomes a RunnerAuthenticationToken with request
 * details and is authenticated by the manager. The result is stored in a new SecurityContext
 * before the chain continues. Unlike the personal-token filter, there is no Basic header fallback
 * and no expiry header.
 */
package com.torrotro.xlrelease.security.filter;

import com.torrotro.xlrelease.authentication.InvalidTokenException;
import com.torrotro.xlrelease.security.authentication.RunnerAuthenticationToken;
import com.torrotro.xlrelease.utils.TokenTypes;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.util.Assert;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Processes a Runner Authentication Token provided in a request header to authenticate a runner.
 */
public class RunnerAuthenticationFilter extends OncePerRequestFilter {
    private final AuthenticationEntryPoint authenticationEntryPoint;
    private final AuthenticationManager authenticationManager;
    private final AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource =
            new WebAuthenticationDetailsSource();
    /**
     * Name of the only header read; the constructor rejects a null or blank value.
     */
    private final String header;

    public RunnerAuthenticationFilter(final AuthenticationManager authenticationManager,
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
        // A missing header is not an error: the request continues unauthenticated for later
        // filters.
        String token = getTokenFromHeader(request);
        if (token == null) {
            logger.trace("Did not process request since did not find bearer token");
            filterChain.doFilter(request, response);
            return;
        }
        // A token that is present but has the wrong prefix is rejected at once rather than passed
        // on. The exception is thrown before the try block, so it does not reach the entry point
        // here and propagates out of the filter.
        if (!isTokenValid(token)) {
            logger.trace("Did not process request since supplied token is not a valid runner authentication token");
            throw new InvalidTokenException("Supplied token is not a valid runner authentication token");
        }

        try {
            final RunnerAuthenticationToken authenticationToken = new RunnerAuthenticationToken(token);
            authenticationToken.setDetails(this.authenticationDetailsSource.buildDetails(request));

            final Authentication authenticationResult = this.authenticationManager.authenticate(authenticationToken);

            final SecurityContext context = SecurityContextHolder.createEmptyContext();
            context.setAuthentication(authenticationResult);
            SecurityContextHolder.setContext(context);
            logger.debug(String.format("Set SecurityContextHolder to %s", authenticationResult));

            // This call is inside the try, so an AuthenticationException from later filters also
            // clears the context and reaches the entry point.
            filterChain.doFilter(request, response);
        } catch (final AuthenticationException ex) {
            SecurityContextHolder.clearContext();
            logger.trace("Failed to process authentication request", ex);
            this.authenticationEntryPoint.commence(request, response, ex);
        }
    }

    private String getTokenFromHeader(final HttpServletRequest request) {
        return request.getHeader(header);
    }

    /**
     * This is only a prefix check against TokenTypes.RRA(); the manager does the actual
     * verification. The token is never null here because the caller returns early on null.
     */
    private boolean isTokenValid(String token) {
        return token.startsWith(TokenTypes.RRA().toString());
    }
}
