/*
 * Holds the string names under which cache managers and individual caches are referenced, so that
 * definitions and lookups share one spelling. The private constructor keeps the holder from being
 * instantiated.
 */
package com.torrotro.xlrelease.config;

public class CacheManagementConstants {

    public static final String SECURITY_CACHE_MANAGER = "securityCacheManager";
    public static final String RELEASE_CACHE_MANAGER = "releaseCacheManager";
    public static final String SECURITY_USER_CACHE_MANAGER = "securityUserCacheManager";
    public static final String SECURITY_USER_GROUP_CACHE_MANAGER = "securityUserGroupCacheManager";
    public static final String EXTERNAL_PRINCIPAL_DATA_CACHE_MANAGER = "externalPrincipalDataCacheManager";
    public static final String EMAIL_NOTIFICATION_CACHE_MANAGER = "emailNotificationsCacheManager";
    public static final String REPORTS_CACHE_MANAGER = "reportsCacheManager";
    public static final String RUNNER_CACHE_MANAGER_NAME = "runnerCacheManager";
    public static final String CI_REFERENCE_CACHE_MANAGER = "ciReferenceCacheManager";
    public static final String TILE_CACHE_MANAGER = "tileCacheManager";
    public static final String CONFIGURATION_CACHE_MANAGER = "configurationCacheManager";
    public static final String TENANT_CACHE_MANAGER = "tenantCacheManager";
    /**
     * These two are hyphenated cache names, unlike the camel-case manager names above.
     */
    public static final String TENANT_LIMITS_CACHE = "tenant-limits";
    public static final String ALL_TENANT_LIMITS_CACHE = "all-tenant-limits";

    private CacheManagementConstants() {
    }
}
