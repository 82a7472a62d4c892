package com.torrotro.xlrelease.api.v1;

import com.torrotro.xlrelease.api.ApiService;

/**
 * The public API of phases.
 */
public interface PhaseApi extends ApiService {

    @Override
    default String serviceName() {
        return "phaseApi";
    }
}
