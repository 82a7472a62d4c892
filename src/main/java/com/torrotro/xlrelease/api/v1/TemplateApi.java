package com.torrotro.xlrelease.api.v1;

import com.torrotro.xlrelease.api.ApiService;

/**
 * The public API of templates.
 */
public interface TemplateApi extends ApiService {

    @Override
    default String serviceName() {
        return "templateApi";
    }
}
