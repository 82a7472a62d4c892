package com.torrotro.xlrelease.api;

/**
 * A public API service: a bean that scripts reach by its service name and that
 * {@link XLReleaseServiceHolder} hands out.
 */
public interface ApiService {

    /** The name under which scripts reach this service, e.g. "releaseApi". */
    String serviceName();
}
