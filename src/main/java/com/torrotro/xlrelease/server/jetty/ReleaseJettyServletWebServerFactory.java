/*
 * Builds the servlet web server for the application. The constructor sets the context path, the
 * port and a server customizer, and registers a startup initializer that adds two filters on every
 * path. The override of the web app configurations appends one more configuration, so the error
 * handler it sets is the one left in place.
 */
package com.torrotro.xlrelease.server.jetty;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.plumbing.VersionEnforcerFilter;
import com.torrotro.deployit.plumbing.XlrAccessControlFilter;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.service.XlrServiceManager;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.servlet.FilterRegistration;

import java.util.Arrays;

import org.eclipse.jetty.ee11.webapp.AbstractConfiguration;
import org.eclipse.jetty.ee11.webapp.Configuration;
import org.eclipse.jetty.ee11.webapp.WebAppContext;
import org.springframework.boot.jetty.servlet.JettyServletWebServerFactory;
import org.springframework.boot.web.server.servlet.ServletContextInitializers;

/**
 * The server's Jetty factory: the connector from {@link ReleaseJettyServerCustomizer}, the context
 * root of the configuration, the version and access-control filters on every path, and
 * {@link JettyEmbeddedErrorHandler} as the error handler.
 */
public class ReleaseJettyServletWebServerFactory extends JettyServletWebServerFactory {

    public ReleaseJettyServletWebServerFactory(ServerConfiguration serverConfiguration, XlrConfig xlrConfig,
                                               PermissionEnforcer permissionEnforcer, MeterRegistry meterRegistry,
                                               XlrServiceManager xlrServiceManager) {
        // Trailing slashes are stripped, so "/release//" becomes "/release" and a root of "/"
        // becomes "", the form the factory accepts for the root context.
        String contextRoot = serverConfiguration.getWebContextRoot().replaceAll("/+$", "");
        setContextPath(contextRoot);
        setPort(serverConfiguration.getHttpPort());
        // Server customizers run on the Jetty server when the factory creates it, before it
        // starts.
        addServerCustomizers(ReleaseJettyServerCustomizer.create(serverConfiguration, xlrConfig, meterRegistry));
        // The initializer runs when the servlet context starts. Filters mapped this way run in
        // registration order, so the version check comes before access control.
        addInitializers(servletContext -> {
            // Both let asynchronous requests (the event streams) through.
            FilterRegistration.Dynamic versionEnforcer = servletContext.addFilter("versionEnforcerFilter", new VersionEnforcerFilter());
            versionEnforcer.setAsyncSupported(true);
            // Null dispatcher types map the filter to plain requests only. The true flag places it
            // after any filter mappings declared in a deployment descriptor.
            versionEnforcer.addMappingForUrlPatterns(null, true, "/*");
            FilterRegistration.Dynamic accessControl = servletContext.addFilter("xlrAccessControlFilter",
                    new XlrAccessControlFilter(permissionEnforcer, xlrServiceManager, xlrConfig.maintenanceModeEnabled()));
            accessControl.setAsyncSupported(true);
            accessControl.addMappingForUrlPatterns(null, true, "/*");
        });
    }

    /** Installs the error handler after the default configurations, which install their own. */
    @Override
    protected Configuration[] getWebAppContextConfigurations(WebAppContext webAppContext, ServletContextInitializers initializers) {
        Configuration[] configurations = super.getWebAppContextConfigurations(webAppContext, initializers);
        // The copy is one slot longer, and that trailing slot is filled next, so the default
        // configurations keep their order.
        Configuration[] all = Arrays.copyOf(configurations, configurations.length + 1);
        all[configurations.length] = new AbstractConfiguration(new AbstractConfiguration.Builder()) {
            @Override
            public void configure(WebAppContext context) {
                context.setErrorHandler(new JettyEmbeddedErrorHandler());
            }
        };
        return all;
    }
}
