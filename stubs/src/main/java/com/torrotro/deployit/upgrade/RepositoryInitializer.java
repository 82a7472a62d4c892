/*
 * Stand-in for the maker's repository initializer, which cannot be had here: on the first start
 * (no data version stored yet) records the running version as the data version of the release
 * server's component, so later starts compare their upgrades with it.
 */
package com.torrotro.deployit.upgrade;

import com.torrotro.deployit.plumbing.CurrentVersion;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlrelease.upgrade.Components;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RepositoryInitializer {
    private static final Logger logger = LoggerFactory.getLogger(RepositoryInitializer.class);

    private final Upgrader upgrader;

    public RepositoryInitializer(Upgrader upgrader) {
        this.upgrader = upgrader;
    }

    public void initializeComponents() {
        if (upgrader.getComponentVersion(Components.XL_RELEASE_COMPONENT) == null) {
            logger.info("New repository: recording data version {} of {}", CurrentVersion.get(), Components.XL_RELEASE_COMPONENT);
            upgrader.setComponentVersion(Components.XL_RELEASE_COMPONENT, Version.valueOf(CurrentVersion.get()));
        }
    }
}
