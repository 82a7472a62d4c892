package com.torrotro.xlrelease.mbeans;

import java.lang.management.ManagementFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter;
import org.springframework.jmx.support.RegistrationPolicy;

/**
 * Exposes the {@code @ManagedResource} beans (such as {@link CacheControl}) on the platform MBean
 * server, where the Jetty beans are too.
 */
@Configuration
public class JmxConfiguration {

    @Bean
    public AnnotationMBeanExporter mbeanExporter() {
        AnnotationMBeanExporter exporter = new AnnotationMBeanExporter();
        exporter.setServer(ManagementFactory.getPlatformMBeanServer());
        // A context started again in the same JVM takes the names over.
        exporter.setRegistrationPolicy(RegistrationPolicy.REPLACE_EXISTING);
        return exporter;
    }
}
