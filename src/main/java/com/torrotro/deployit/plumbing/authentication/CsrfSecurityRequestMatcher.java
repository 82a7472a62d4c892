package com.torrotro.deployit.plumbing.authentication;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Set;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Matches the requests that need a CSRF token: state-changing calls, which a browser could send on
 * another site's behalf with the cookies (session, remember-me) it holds. A call carrying its own
 * credentials in a header (Basic, personal or runner token) cannot be forged that way, and the
 * login carries none yet, so they are exempt.
 */
public class CsrfSecurityRequestMatcher implements RequestMatcher {
    private static final Set<String> SAFE_METHODS = Set.of("GET", "HEAD", "TRACE", "OPTIONS");
    private static final List<String> CREDENTIAL_HEADERS = List.of(HttpHeaders.AUTHORIZATION, "x-release-personal-token", "x-runner-auth-token");
    private static final RequestMatcher LOGIN = PathPatternRequestMatcher.pathPattern(HttpMethod.POST, "/login");

    @Override
    public boolean matches(HttpServletRequest request) {
        return !SAFE_METHODS.contains(request.getMethod())
                && !LOGIN.matches(request)
                && CREDENTIAL_HEADERS.stream().noneMatch(header -> request.getHeader(header) != null);
    }
}
