/*
 * Event announcing that a configuration was deleted, carrying that configuration, set once and
 * read through conf().
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.BaseConfiguration;

public class ConfigurationDeletedEvent extends XLReleaseEvent {
    private final BaseConfiguration conf;

    public ConfigurationDeletedEvent(BaseConfiguration conf) {
        this.conf = conf;
    }

    public BaseConfiguration conf() {
        return conf;
    }
}
