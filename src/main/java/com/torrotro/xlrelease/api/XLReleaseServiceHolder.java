/*
 * Holds API services in a static map keyed by each service's serviceName, filled by init and read
 * by fixed-name typed getters. Until init runs the map is empty, so every getter returns null.
 * Calling init again replaces the whole map. Duplicate service names make Collectors.toMap throw
 * IllegalStateException, and the previous map stays in place.
 */
package com.torrotro.xlrelease.api;

import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlrelease.api.v1.ConfigurationApi;
import com.torrotro.xlrelease.api.v1.PhaseApi;
import com.torrotro.xlrelease.api.v1.ReleaseApi;
import com.torrotro.xlrelease.api.v1.TaskApi;
import com.torrotro.xlrelease.api.v1.TemplateApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class XLReleaseServiceHolder {

    private static Map<String, ? extends ApiService> apiServiceMap = Collections.emptyMap();

    private XLReleaseServiceHolder() {
    }

    public static void init(List<? extends ApiService> apiServiceList) {
        apiServiceMap = apiServiceList.stream().collect(Collectors.toMap(ApiService::serviceName, Function.identity()));
    }

    public static List<? extends ApiService> getApiServices() {
        // Returns a new list on each call, so callers cannot change the registered map through it.
        return new ArrayList<>(apiServiceMap.values());
    }

    public static Object getRepositoryService() {
        // Always throws; no repository service exists behind this accessor.
        throw new IllegalStateException("RepositoryService was removed together with Jackrabbit backend in Digital.ai Release 7.5.0, please use public API of Digital.ai Release");
    }

    @PublicApiMember
    public static TaskApi getTaskApi() {
        // Returns null when no service is registered as "taskApi". The cast throws
        // ClassCastException if the registered service is not a TaskApi, and the getters below
        // follow the same pattern.
        return (TaskApi) apiServiceMap.get("taskApi");
    }

    @PublicApiMember
    public static PhaseApi getPhaseApi() {
        return (PhaseApi) apiServiceMap.get("phaseApi");
    }

    @PublicApiMember
    public static ReleaseApi getReleaseApi() {
        return (ReleaseApi) apiServiceMap.get("releaseApi");
    }

    @PublicApiMember
    public static TemplateApi getTemplateApi() {
        return (TemplateApi) apiServiceMap.get("templateApi");
    }

    @PublicApiMember
    public static ConfigurationApi getConfigurationApi() {
        return (ConfigurationApi) apiServiceMap.get("configurationApi");
    }
}
