/*
 * Spring configuration that supplies the embedded Jetty beans: a JettyServer, the servlet web
 * server factory, a server listener and a shutdown listener. The factory is a
 * ReleaseJettyServletWebServerFactory built from the server, permission, metrics and service
 * settings. Every JettyServerCustomizer bean is appended to it.
 */
package com.torrotro.xlrelease.server.jetty;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.service.XlrServiceManager;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.jetty.JettyServerCustomizer;
import org.springframework.boot.jetty.servlet.JettyServletWebServerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CustomJettyConfiguration {

	@Bean
	public JettyServer jettyServer(final ServerConfiguration serverConfiguration, final XlrConfig xlrConfig,
								   final MeterRegistry meterRegistry) {
		return new JettyServer(serverConfiguration, xlrConfig, meterRegistry);
	}

	@Bean
	public JettyServletWebServerFactory jettyServletWebServerFactory(
			ObjectProvider<JettyServerCustomizer> jettyServerCustomizers,
			ServerConfiguration serverConfiguration,
			XlrConfig xlrConfig,
			PermissionEnforcer permissionEnforcer,
			MeterRegistry meterRegistry,
			XlrServiceManager xlrServiceManager) {
		JettyServletWebServerFactory factory = new ReleaseJettyServletWebServerFactory(
				serverConfiguration, xlrConfig, permissionEnforcer, meterRegistry, xlrServiceManager);

		// Because the factory is built by hand here, customizer beans are added explicitly.
		// orderedStream keeps their Ordered or @Order sequence, and when there are no such beans
		// the list is left unchanged.
		factory.getServerCustomizers()
				.addAll(jettyServerCustomizers.orderedStream()
						.collect(Collectors.toList()));

		return factory;
	}

	@Bean
	public JettyServerListener jettyServerListener(final ServerConfiguration serverConfiguration, final XlrConfig xlrConfig) {
		return new JettyServerListener(serverConfiguration, xlrConfig);
	}

	@Bean
	public ShutdownEventListener shutdownEventListener(final ApplicationContext applicationContext) {
		return new ShutdownEventListener(applicationContext);
	}
}
