package com.torrotro.xlrelease.api.v1;

import com.torrotro.xlrelease.api.ApiService;

/**
 * The public API of tasks.
 */
public interface TaskApi extends ApiService {

    @Override
    default String serviceName() {
        return "taskApi";
    }
}
