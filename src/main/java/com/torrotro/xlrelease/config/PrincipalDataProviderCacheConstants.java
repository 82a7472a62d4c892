/*
 * String names of the caches for external users, authorities and group emails; the private
 * constructor blocks instantiation.
 */
package com.torrotro.xlrelease.config;

public class PrincipalDataProviderCacheConstants {

    public static final String EXTERNAL_USERS_CACHE = "external-users";
    public static final String EXTERNAL_AUTHORITIES_CACHE = "external-authorities";
    public static final String EXTERNAL_GROUP_EMAILS_CACHE = "external-group-emails";

    private PrincipalDataProviderCacheConstants() {
    }

}
