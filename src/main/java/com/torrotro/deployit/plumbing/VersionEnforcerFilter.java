/*
 * Servlet filter that rejects requests whose xlrv parameter carries a client version that contains
 * markup or differs from the server version read once at init. A rejected request gets 410 Gone
 * with a plain-text message instead of being passed on. Requests without the parameter, and those
 * whose parameters the container cannot parse, continue down the chain.
 */
package com.torrotro.deployit.plumbing;

import com.torrotro.xlrelease.XLReleaseBootstrapper;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.eclipse.jetty.http.BadMessageException;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionEnforcerFilter implements Filter {

    private static final String VERSION_PARAMETER = "xlrv";

    /**
     * An empty Safelist allows no tags or attributes, so any client version that parses into HTML
     * elements fails validation.
     */
    private final static Safelist safelist = new Safelist();

    private static final Logger logger = LoggerFactory.getLogger(VersionEnforcerFilter.class);

    /**
     * Set by init before any request is filtered and compared as an exact string with the client
     * version.
     */
    private String serverVersion;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        serverVersion = CurrentVersion.get();
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Cleared by either rejection branch; the chain is called only while it stays true, so a
        // rejected request never reaches the resource.
        boolean doFilter = true;

        try {
            String[] values = request.getParameterValues(VERSION_PARAMETER);

            if (values != null) {
                // Only the first value counts: for ?xlrv=a&xlrv=b the version checked is a.
                String clientVersion = values[0];
                if (!isClientVersionValid(clientVersion)) {
                    response.setContentType("text/plain");
                    response.getWriter().write(String.format("%s : provided version format is incorrect", XLReleaseBootstrapper.PRODUCT_DIGITALAI()));
                    ((HttpServletResponse) response).setStatus(HttpServletResponse.SC_GONE);
                    doFilter = false;
                }
                // The doFilter guard keeps a request already rejected for its format from getting
                // a second message appended.
                if (!clientVersion.equals(serverVersion) && doFilter) {
                    response.setContentType("text/plain");
                    response.getWriter().write(String.format("%s version changed : you are using %s, but server version is now %s", XLReleaseBootstrapper.PRODUCT_DIGITALAI(), clientVersion, serverVersion));
                    ((HttpServletResponse) response).setStatus(HttpServletResponse.SC_GONE);
                    doFilter = false;
                }
            }
        } catch (BadMessageException jettyException) {
            // Parameter parsing can throw Jetty's BadMessageException on a malformed request; the
            // version check is then skipped and the request goes down the chain.
            logger.debug("Jetty was unable to handle request. Will pass request to another filter in the chain.", jettyException);
        }
        if (doFilter) {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {

    }

    private boolean isClientVersionValid(final String clientVersion) {
        return Jsoup.isValid(clientVersion, safelist);
    }
}
