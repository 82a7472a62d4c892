/*
 * Builds a JettyServerCustomizer that replaces the server's connectors with one connector chosen
 * from the SSL and HTTP/2 settings. It then sets the idle timeout and bind address, adds optional
 * connection metrics, JMX beans and a request log. One HttpConfiguration, with HSTS and hidden
 * version headers, is shared by every protocol factory on the connector. The SSL context comes
 * from the keystore settings plus the included and excluded TLS protocols, and client certificates
 * are required for mutual SSL.
 */
package com.torrotro.xlrelease.server.jetty;

import com.google.common.base.Strings;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.xlrelease.config.XlrConfig;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.jetty.JettyConnectionMetrics;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.http2.server.HTTP2CServerConnectionFactory;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.jetty.JettyServerCustomizer;

public class ReleaseJettyServerCustomizer {
    private static final Logger logger = LoggerFactory.getLogger(ReleaseJettyServerCustomizer.class);

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ReleaseJettyServerCustomizer() {
    }

    public static JettyServerCustomizer create(final ServerConfiguration serverConfiguration, final XlrConfig xlrConfig, final MeterRegistry meterRegistry) {
        // The settings are read when the lambda runs, which is when the server is customized, not
        // when create is called.
        return jettyServer -> {
            ServerConnector connector;

            final HttpConfiguration httpConfiguration = getHttpConfiguration(xlrConfig);

            if (serverConfiguration.isSsl()) {
                final SslContextFactory.Server sslContextFactory = getSslContextFactory(serverConfiguration, xlrConfig);

                if (xlrConfig.server_http2_enabled()) {
                    var http11 = createHttpConnectionFactory(httpConfiguration, xlrConfig, HttpConnectionFactoryType.HTTP11);
                    var http2 = createHttpConnectionFactory(httpConfiguration, xlrConfig, HttpConnectionFactoryType.HTTP2);
                    var alpn = createHttpConnectionFactory(httpConfiguration, xlrConfig, HttpConnectionFactoryType.ALPN);
                    // Note that when establishing the SslConnectionFactory we pass in the application protocol from the ALPNServerConnectionFactory
                    var ssl = createSslConnectionFactory(sslContextFactory, alpn.getProtocol(), xlrConfig);
                    // The factory order gives the protocol chain: TLS first, then ALPN
                    // negotiation, which selects HTTP/2 or HTTP/1.1 from the factories that
                    // follow.
                    connector = new ServerConnector(jettyServer, sslContextFactory, ssl, alpn, http2, http11);
                } else {
                    // Without HTTP/2 only HTTP/1.1 is offered; passing the SslContextFactory makes
                    // the connector wrap it in TLS itself.
                    connector = new ServerConnector(jettyServer, sslContextFactory, createHttpConnectionFactory(httpConfiguration, xlrConfig, HttpConnectionFactoryType.HTTP11));
                }
            } else {
                var connectionFactories = new ArrayList<ConnectionFactory>();
                // HTTP/1.1 is added first so it stays the connector's default protocol; cleartext
                // HTTP/2 is appended only when enabled.
                connectionFactories.add(createHttpConnectionFactory(httpConfiguration, xlrConfig, HttpConnectionFactoryType.HTTP11));
                if (xlrConfig.server_http2_enabled()) {
                    connectionFactories.add(createHttpConnectionFactory(httpConfiguration, xlrConfig, HttpConnectionFactoryType.HTTP2C));
                }
                connector = new ServerConnector(jettyServer, connectionFactories.toArray(new ConnectionFactory[0]));
            }

            // An idle connection is closed after 30 seconds, that is 30000 ms.
            connector.setIdleTimeout(TimeUnit.SECONDS.toMillis(30));
            connector.setHost(serverConfiguration.getHttpBindAddress());
            connector.setPort(serverConfiguration.getHttpPort());

            // Connection metrics are bound as a connector bean only when metrics are enabled,
            // tagged so they can be told apart in the registry.
            if (xlrConfig.metrics().enabled()) {
                connector.addBean(new JettyConnectionMetrics(
                        meterRegistry,
                        connector,
                        Tags.of("name", "release-jetty-server", "type", "jetty.connections")));
            }

            // Replaces any connectors already on the server, so this becomes the only listening
            // connector.
            jettyServer.setConnectors(new Connector[]{connector});

            logger.info("Server listens on {}:{} ({})",
                    connector.getHost(), connector.getPort(),
                    serverConfiguration.isSsl() ? "secure" : "not secure");

            // A zero stop timeout means the server does not wait for in-flight requests when
            // stopping.
            jettyServer.setStopTimeout(0);

            // Registered both as a listener and as a bean so that Jetty components are exposed as
            // MBeans on the platform MBean server.
            final MBeanContainer mbContainer = new MBeanContainer(ManagementFactory.getPlatformMBeanServer());
            jettyServer.addEventListener(mbContainer);
            jettyServer.addBean(mbContainer);

            jettyServer.setRequestLog(new XlrRequestLog("conf/logback-access.xml"));
        };
    }

    private static SslContextFactory.Server getSslContextFactory(ServerConfiguration serverConfiguration, XlrConfig xlrConfig) {
        logger.debug("Setting up Jetty to use SSL");
        final SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();

        sslContextFactory.setKeyStorePath(serverConfiguration.getKeyStorePath());
        sslContextFactory.setKeyStorePassword(serverConfiguration.getKeyStorePassword());
        sslContextFactory.setKeyManagerPassword(serverConfiguration.getKeyStoreKeyPassword());

        // A null or blank protocol, for example "  ", leaves Jetty's default SSLContext protocol
        // in place.
        String protocol = serverConfiguration.getSslProtocol();
        if (!Strings.nullToEmpty(protocol).trim().isEmpty()) {
            sslContextFactory.setProtocol(protocol);
        }

        // Excludes are added to Jetty's existing exclusions, while includes replace the include
        // list; a protocol in both lists ends up disabled.
        List<String> excludedProtocols = xlrConfig.server_ssl_excludedProtocols();
        if (!excludedProtocols.isEmpty()) {
            sslContextFactory.addExcludeProtocols(excludedProtocols.toArray(new String[0]));
        }

        List<String> includedProtocols = xlrConfig.server_ssl_includedProtocols();
        if (!includedProtocols.isEmpty()) {
            sslContextFactory.setIncludeProtocols(includedProtocols.toArray(new String[0]));
        }

        // Mutual SSL makes a client certificate mandatory, checked against the configured trust
        // store, so a handshake without one fails.
        if (serverConfiguration.isMutualSsl()) {
            logger.debug("Setting up Jetty to use mutual SSL");
            sslContextFactory.setNeedClientAuth(true);
            sslContextFactory.setTrustStorePath(serverConfiguration.getTrustStorePath());
            sslContextFactory.setTrustStorePassword(serverConfiguration.getTrustStorePassword());
        }

        return sslContextFactory;
    }

    private static HttpConfiguration getHttpConfiguration(XlrConfig xlrConfig) {
        final HttpConfiguration httpConfiguration = new HttpConfiguration();
        // The HSTS max-age is 365 days in seconds, 31,536,000, with includeSubDomains. The first
        // argument turns SNI host checking on or off.
        httpConfiguration.addCustomizer(new SecureRequestCustomizer(
                xlrConfig.server_ssl_sniHostCheck(),
                TimeUnit.SECONDS.convert(365, TimeUnit.DAYS),
                true));
        // Keeps the Server and X-Powered-By headers out of responses.
        httpConfiguration.setSendServerVersion(false);
        httpConfiguration.setSendXPoweredBy(false);
        // DEFAULT compliance plus FRAGMENT, so redirect URIs may carry a #fragment.
        httpConfiguration.setRedirectUriCompliance(UriCompliance.from("DEFAULT,FRAGMENT"));
        return httpConfiguration;
    }

    private enum HttpConnectionFactoryType {
        HTTP11,
        HTTP2,
        HTTP2C,
        ALPN
    }

    /**
     * Maps each type to a new factory that shares the given HttpConfiguration; the ALPN factory
     * takes no configuration.
     */
    private static ConnectionFactory createHttpConnectionFactory(HttpConfiguration httpConfiguration, XlrConfig xlrConfig, HttpConnectionFactoryType factoryType) {
        return switch (factoryType) {
            case HTTP11 -> new HttpConnectionFactory(httpConfiguration);
            case HTTP2 -> new HTTP2ServerConnectionFactory(httpConfiguration);
            case HTTP2C -> new HTTP2CServerConnectionFactory(httpConfiguration);
            case ALPN -> new ALPNServerConnectionFactory();
        };
    }

    /**
     * The protocol argument names the factory that receives the connection after the TLS
     * handshake.
     */
    private static ConnectionFactory createSslConnectionFactory(SslContextFactory.Server sslContextFactory,
                                                                String protocol, XlrConfig xlrConfig) {
        return new SslConnectionFactory(sslContextFactory, protocol);
    }
}
