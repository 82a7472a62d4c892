/*
 * Logs one startup line when the embedded web server is initialized. The line gives the product
 * name, the port the server actually listens on, whether HTTP/2 is on, and the configured public
 * URL.
 */
package com.torrotro.xlrelease.server.jetty;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.xlrelease.XLReleaseBootstrapper;
import com.torrotro.xlrelease.config.XlrConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.server.context.WebServerInitializedEvent;
import org.springframework.context.ApplicationListener;

/**
 * Tells where the server can be reached once Jetty listens.
 */
public class JettyServerListener implements ApplicationListener<WebServerInitializedEvent> {
    private static final Logger logger = LoggerFactory.getLogger(JettyServerListener.class);

    private final ServerConfiguration serverConfiguration;
    private final XlrConfig xlrConfig;

    public JettyServerListener(ServerConfiguration serverConfiguration, XlrConfig xlrConfig) {
        this.serverConfiguration = serverConfiguration;
        this.xlrConfig = xlrConfig;
    }

    @Override
    public void onApplicationEvent(WebServerInitializedEvent event) {
        // The port comes from the running server, while the URL is the configured one and is not
        // derived from that port. The HTTP/2 suffix is empty when HTTP/2 is disabled.
        logger.info("{} has started on port {}{}. You can access it at {}", XLReleaseBootstrapper.PRODUCT_DIGITALAI(),
                event.getWebServer().getPort(), xlrConfig.server_http2_enabled() ? " with HTTP/2" : "",
                serverConfiguration.getServerUrl());
    }
}
