/*
 * Exposes cache administration as JMX operations through Spring's managed-resource export, passing
 * each call to the injected CacheManagementService.
 */
package com.torrotro.xlrelease.mbeans;

import com.torrotro.xlrelease.service.CacheManagementService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

@Component
@ManagedResource(objectName = "com.torrotro.xlrelease.settings:name=CacheControl", description = "Cache control")
public class CacheControl {

    private final CacheManagementService cacheManagementService;

    @Autowired
    public CacheControl(CacheManagementService cacheManagementService) {
        this.cacheManagementService = cacheManagementService;
    }

    @ManagedOperation(description = "List cache groups")
    public List<String> listCacheGroups() {
        // Copies the service's group names into a new ArrayList, so callers get a separate list.
        return new ArrayList<>(this.cacheManagementService.listCacheGroups());
    }

    @ManagedOperation(description = "Clear all caches for a given group and broadcast event between cluster nodes")
    public void clearCache(final String cacheGroup) {
        // Passes true on every call; the operation's description says this flag broadcasts the
        // clear to the other cluster nodes.
        this.cacheManagementService.clearCacheGroup(cacheGroup, true);
    }

    @ManagedOperation(description = "Fetch named cache statistics")
    public Map<String, Map<String, String>> cacheStats(final String cacheGroup) {
        // Copies the service's statistics into a new HashMap, keyed by cache name.
        return new HashMap<>(this.cacheManagementService.cacheStats(cacheGroup));
    }

}
