package com.torrotro.xlrelease.server.jetty;

import com.torrotro.xlrelease.XLReleaseBootstrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;

/**
 * Logs the server's shutdown when its own application context closes (on SIGTERM through the JVM
 * shutdown hook, or when the context is closed in process).
 */
public class ShutdownEventListener implements ApplicationListener<ContextClosedEvent> {
    private static final Logger logger = LoggerFactory.getLogger(ShutdownEventListener.class);

    private final ApplicationContext applicationContext;

    public ShutdownEventListener(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void onApplicationEvent(ContextClosedEvent event) {
        if (event.getApplicationContext() == applicationContext) {
            logger.info("{} is shutting down", XLReleaseBootstrapper.PRODUCT_DIGITALAI());
        }
    }
}
