package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.views.AutoconfigResponse;

import org.springframework.stereotype.Service;

/**
 * Configures shared configurations by themselves. A configuration type brings its own
 * auto-configuration; none of the types known here has one.
 */
@Service
public class ConfigurationAutoconfigService {

    public Boolean isAutoconfigure(Configuration configuration) {
        return false;
    }

    public AutoconfigResponse autoconfigure(Configuration configuration) {
        return new AutoconfigResponse(false, "Configurations of type " + configuration.getType() + " cannot configure themselves");
    }
}
