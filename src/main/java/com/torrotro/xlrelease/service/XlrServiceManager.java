package com.torrotro.xlrelease.service;

import org.springframework.boot.health.contributor.Status;
import org.springframework.stereotype.Component;

/**
 * Keeps the health of the server's services: UP while they run, DOWN once they are stopped, when
 * the access-control filter restricts requests to the administrator.
 */
@Component
public class XlrServiceManager {
    private volatile Status healthStatus = Status.UP;

    public Status getHealthStatus() {
        return healthStatus;
    }

    public void stop() {
        healthStatus = Status.DOWN;
    }
}
