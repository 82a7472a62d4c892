package com.torrotro.xlrelease.api.v1;

import com.torrotro.xlrelease.api.ApiService;

/**
 * The public API of shared configurations and global variables.
 */
public interface ConfigurationApi extends ApiService {

    @Override
    default String serviceName() {
        return "configurationApi";
    }
}
