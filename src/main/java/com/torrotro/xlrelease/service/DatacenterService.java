package com.torrotro.xlrelease.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Stand-in: this server runs as a single node in a single datacenter, so there is no datacenter to
 * register and no active/standby state to watch.
 */
@Component
public class DatacenterService {
    private static final Logger logger = LoggerFactory.getLogger(DatacenterService.class);

    public void registerDatacenter() {
        logger.debug("Single node: no datacenter to register.");
    }

    public void monitorDatacenterTargetState() {
        logger.debug("Single node: no datacenter state to watch.");
    }

    public void cancelStateCheck() {
        // nothing is watched, so nothing is cancelled
    }
}
