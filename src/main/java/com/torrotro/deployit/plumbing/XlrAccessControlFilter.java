/*
 * Servlet filter that limits access while the server is in maintenance mode or its services report
 * a health status other than UP. During that time it lets through only requests that carry no
 * secured user context or come from an administrator, and answers 503 to other authenticated
 * users. GET requests to the root path, and every request while services are up, pass straight
 * down the chain. The maintenance flag is fixed when the filter is built, whereas health is
 * queried on each request.
 */
package com.torrotro.deployit.plumbing;

import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.xlrelease.service.XlrServiceManager;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.springframework.boot.health.contributor.Status;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;

public class XlrAccessControlFilter implements Filter {
    private final PermissionEnforcer permissionEnforcer;
    private final XlrServiceManager serviceManager;
    /**
     * When true, access is restricted regardless of the reported health.
     */
    private final boolean isMaintenanceMode;

    public XlrAccessControlFilter(PermissionEnforcer permissionEnforcer, XlrServiceManager serviceManager, boolean isMaintenanceMode) {
        this.permissionEnforcer = permissionEnforcer;
        this.serviceManager = serviceManager;
        this.isMaintenanceMode = isMaintenanceMode;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        String requestPath = httpServletRequest.getRequestURI();
        String requestMethod = httpServletRequest.getMethod();

        // The root page stays reachable in every state, before health is even checked.
        if ("/".equals(requestPath) && "GET".equals(requestMethod)) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        // Any status other than UP, such as DOWN or UNKNOWN, counts as down.
        final boolean isServicesDown = this.isMaintenanceMode || (serviceManager.getHealthStatus() != Status.UP);
        if (isServicesDown) {
            doFilterInternal(servletRequest, servletResponse, filterChain);
        } else {
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    public void doFilterInternal(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        // Passing false keeps the check from creating a session; null means the client has none.
        HttpSession session = httpServletRequest.getSession(false);
        Authentication currentUserAuthentication = Permissions.getAuthentication();
        boolean sessionExists = session != null;
        boolean isAnonymousUser = currentUserAuthentication instanceof AnonymousAuthenticationToken;
        // Only a non-null, non-anonymous authentication without a session counts here.
        boolean isSessionlessAuthenticatedUser = currentUserAuthentication != null && !isAnonymousUser && !sessionExists;

        if (sessionExists) {
            // With a session but no authentication in the security context, the request is treated
            // as being for a static resource and passes.
            boolean isStaticResourceRequest = currentUserAuthentication == null;
            // A session lacking the attribute under which Spring Security stores its context is
            // likewise let through without an admin check.
            boolean isUnsecuredResourceRequest = session.getAttribute("SPRING_SECURITY_CONTEXT") == null;
            if (isUnsecuredResourceRequest || isStaticResourceRequest) {
                chain.doFilter(request, response);
            } else {
                allowAdminsOnly(request, response, chain, currentUserAuthentication);
            }
        } else if (isSessionlessAuthenticatedUser) {
            allowAdminsOnly(request, response, chain, currentUserAuthentication);
        } else {
            // With no session, anonymous or absent authentication passes without an admin check.
            chain.doFilter(request, response);
        }
    }

    /**
     * Non-admins get status 503 with no body, and the chain is not called, so the request ends
     * here.
     */
    private void allowAdminsOnly(final ServletRequest request, final ServletResponse response, final FilterChain chain, final Authentication currentUserAuthentication) throws IOException, ServletException {
        if (permissionEnforcer.isAdmin(currentUserAuthentication)) {
            chain.doFilter(request, response);
        } else {
            final HttpServletResponse httpResponse = (HttpServletResponse) response;
            httpResponse.setStatus(HttpStatus.SERVICE_UNAVAILABLE.value());
        }
    }
}
