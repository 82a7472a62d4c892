/*
 * Combines several user-data and group e-mail providers. Each lookup asks them in registration
 * order and returns the first useful answer. Results are cached per name in caches of the
 * externalPrincipalDataCacheManager, and invalidate evicts a username from the user and
 * authorities caches only; group e-mails stay cached.
 */
package com.torrotro.xlrelease.principaldata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.security.core.GrantedAuthority;

@CacheConfig(cacheManager = "externalPrincipalDataCacheManager")
public class PrincipalDataProviderImpl implements PrincipalDataProvider {

    private static final Logger logger = LoggerFactory.getLogger(PrincipalDataProviderImpl.class);
    private final List<UserDataProvider> userProviders = new ArrayList<>();
    private final List<LdapGroupEmailProvider> groupEmailProviders = new ArrayList<>();

    public void addUserProvider(UserDataProvider provider) {
        userProviders.add(provider);
    }

    public void addUserProvider(List<UserDataProvider> providers) {
        userProviders.addAll(providers);
    }


    public void addGroupProvider(LdapGroupEmailProvider provider) {
        groupEmailProviders.add(provider);
    }


    public void addGroupProvider(List<LdapGroupEmailProvider> providers) {
        groupEmailProviders.addAll(providers);
    }

    @Cacheable(cacheNames = "external-users")
    @Override

    public UserData getUserData(final String username) {
        // The stream is lazy, so it stops at the first provider whose result is not NOT_FOUND. For
        // example, if the default provider returns NOT_FOUND and LDAP returns data, the LDAP data
        // is used and later providers are not asked.
        return userProviders.stream()
                .map(provider -> provider.getUserData(username))
                .filter(userData -> userData != UserData.NOT_FOUND)
                .findFirst()
                .orElse(UserData.NOT_FOUND);
    }

    @Override

    @Cacheable(cacheNames = "external-group-emails")
    public String getGroupEmail(final String groupName) {
        // A null result means that provider did not find the group, so the next one is tried; if
        // all miss, the result is null.
        return groupEmailProviders.stream().map(provider -> provider.getGroupEmail(groupName))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    @Cacheable(cacheNames = "external-authorities")
    @Override
    public Collection<? extends GrantedAuthority> getAuthorities(final String username) {
        // An empty collection counts as not found, so the first provider with at least one
        // authority wins.
        return userProviders.stream().map(provider -> provider.getAuthorities(username))
                .filter(authorities -> !authorities.isEmpty())
                .findFirst()
                .orElse(Collections.emptySet());
    }

    @CacheEvict(cacheNames = {"external-users", "external-authorities"})
    @Override
    public void invalidate(String username) {
        // The eviction itself comes from the annotation, keyed on username; the body only logs.
        logger.debug("Invalidating user data for user: {}", username);
    }
}
