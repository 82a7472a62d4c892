/*
 * Event announcing that a configuration was created, carrying that configuration, set once and
 * read through conf().
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.BaseConfiguration;

public class ConfigurationCreatedEvent extends XLReleaseEvent {
    private final BaseConfiguration conf;

    public ConfigurationCreatedEvent(BaseConfiguration conf) {
        this.conf = conf;
    }

    public BaseConfiguration conf() {
        return conf;
    }
}
