/*
 * Event announcing that a configuration was updated, carrying that configuration, set once and
 * read through conf().
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.BaseConfiguration;

public class ConfigurationUpdatedEvent extends XLReleaseEvent {
    private final BaseConfiguration conf;

    public ConfigurationUpdatedEvent(BaseConfiguration conf) {
        this.conf = conf;
    }

    public BaseConfiguration conf() {
        return conf;
    }
}
