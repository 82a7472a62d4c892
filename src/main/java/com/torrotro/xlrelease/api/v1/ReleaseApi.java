package com.torrotro.xlrelease.api.v1;

import com.torrotro.xlrelease.api.ApiService;

/**
 * The public API of releases.
 */
public interface ReleaseApi extends ApiService {

    @Override
    default String serviceName() {
        return "releaseApi";
    }
}
