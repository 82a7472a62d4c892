/*
 * Sizes Jetty's thread pool from the server configuration and can attach metrics to it, but only
 * when the pool is a QueuedThreadPool. A positive maximum is applied first. A positive minimum is
 * then capped by the resulting maximum. Pool metrics are bound to the registry only when metrics
 * are enabled. Any other pool type is left exactly as Jetty built it.
 */
package com.torrotro.xlrelease.server.jetty;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.xlrelease.config.XlrConfig;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.jetty.JettyServerThreadPoolMetrics;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.springframework.boot.jetty.JettyServerCustomizer;

/**
 * Sizes the server's thread pool from the configured minimum and maximum number of threads (0 keeps
 * Jetty's default) and measures it when metrics are enabled.
 */
public class JettyServer implements JettyServerCustomizer {
    private final ServerConfiguration serverConfiguration;
    private final XlrConfig xlrConfig;
    private final MeterRegistry meterRegistry;

    public JettyServer(ServerConfiguration serverConfiguration, XlrConfig xlrConfig, MeterRegistry meterRegistry) {
        this.serverConfiguration = serverConfiguration;
        this.xlrConfig = xlrConfig;
        this.meterRegistry = meterRegistry;
    }

    @Override
    public void customize(Server server) {
        // Only this pool type exposes min and max thread settings here, so another pool is neither
        // sized nor measured.
        if (server.getThreadPool() instanceof QueuedThreadPool threadPool) {
            if (serverConfiguration.getMaxThreads() > 0) {
                threadPool.setMaxThreads(serverConfiguration.getMaxThreads());
            }
            if (serverConfiguration.getMinThreads() > 0) {
                // This runs after the maximum is set so the cap uses the final value. For example,
                // a minimum of 300 with a maximum of 200 gives a minimum of 200.
                threadPool.setMinThreads(Math.min(serverConfiguration.getMinThreads(), threadPool.getMaxThreads()));
            }
            if (xlrConfig.metrics().enabled()) {
                // The fixed name tag separates these gauges from other thread pools in the same
                // registry.
                new JettyServerThreadPoolMetrics(threadPool, Tags.of("name", "release-jetty-server")).bindTo(meterRegistry);
            }
        }
    }
}
