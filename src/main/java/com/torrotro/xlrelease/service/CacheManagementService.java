package com.torrotro.xlrelease.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.concurrent.ConcurrentMapCache;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * The cache groups of the server: each group is a {@link CacheManager} bean, named by its bean name (see
 * {@link com.torrotro.xlrelease.config.CacheManagementConstants}).
 */
@Service
public class CacheManagementService {

    private static final Logger logger = LoggerFactory.getLogger(CacheManagementService.class);

    private final ApplicationContext applicationContext;

    @Autowired
    public CacheManagementService(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public Collection<String> listCacheGroups() {
        return new ArrayList<>(new TreeMap<>(cacheManagers()).keySet());
    }

    /**
     * Clears every cache of the group. The server runs as a single node, so there are no other nodes to tell
     * even when broadcast is asked for.
     */
    public void clearCacheGroup(String group, boolean broadcast) {
        CacheManager cacheManager = cacheManager(group);
        cacheManager.getCacheNames().forEach(name -> {
            Cache cache = cacheManager.getCache(name);
            if (cache != null) {
                cache.clear();
            }
        });
        logger.info("Cleared cache group {}", group);
    }

    /** For each cache of the group: its implementation and, when it can tell, the number of entries. */
    public Map<String, Map<String, String>> cacheStats(String group) {
        CacheManager cacheManager = cacheManager(group);
        Map<String, Map<String, String>> stats = new LinkedHashMap<>();
        cacheManager.getCacheNames().stream().sorted().forEach(name -> {
            Cache cache = cacheManager.getCache(name);
            if (cache != null) {
                Map<String, String> cacheStats = new LinkedHashMap<>();
                cacheStats.put("type", cache.getClass().getSimpleName());
                if (cache instanceof ConcurrentMapCache concurrentMapCache) {
                    cacheStats.put("size", String.valueOf(concurrentMapCache.getNativeCache().size()));
                }
                stats.put(name, cacheStats);
            }
        });
        return stats;
    }

    private CacheManager cacheManager(String group) {
        CacheManager cacheManager = cacheManagers().get(group);
        if (cacheManager == null) {
            // An exception of the JDK, which a JMX client can load.
            throw new IllegalArgumentException(String.format("Cache group [%s] not found", group));
        }
        return cacheManager;
    }

    private Map<String, CacheManager> cacheManagers() {
        return applicationContext.getBeansOfType(CacheManager.class);
    }
}
