package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.views.SharedConfigurationStatusResponse;

import org.springframework.stereotype.Service;

/**
 * Tests shared configurations. A configuration type brings its own connection test; none of the
 * types known here has one, so a test answers that it cannot be done.
 */
@Service
public class SharedConfigurationStatusService {

    public boolean hasScript(Configuration configuration) {
        return false;
    }

    public SharedConfigurationStatusResponse checkStatus(Configuration configuration) {
        return new SharedConfigurationStatusResponse(false,
                "No connection test exists for configurations of type " + configuration.getType());
    }
}
