/*
 * Three named in-memory caches are always defined. Only when the LDAP url property is present does
 * the nested configuration build a context source from the url and optional bind credentials. It
 * then builds an authentication provider from a bind authenticator, a group authorities populator
 * and a group e-mail provider. All three share that one context source, which Spring injects into
 * the provider bean.
 */
package com.torrotro.xlrelease.spring.configuration;

import com.torrotro.xlrelease.config.CacheManagementConstants;
import com.torrotro.xlrelease.principaldata.LdapGroupEmailProvider;
import com.torrotro.xlrelease.security.authentication.LdapAuthenticationProvider;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.search.FilterBasedLdapUserSearch;
import org.springframework.security.ldap.userdetails.DefaultLdapAuthoritiesPopulator;

/**
 * Users and groups of an LDAP directory, when `xl.security.auth.providers.ldap.url` is set in
 * conf/xl-release.conf: its authentication provider (the group e-mail provider and external id
 * attribute with it) joins the authentication manager, and PrincipalDataProviderFactoryBean reads
 * the directory's user data through it. The data read is cached in
 * {@value CacheManagementConstants#EXTERNAL_PRINCIPAL_DATA_CACHE_MANAGER}.
 */
@Configuration
@EnableCaching
public class LdapConfiguration {

    /**
     * This bean sits outside the conditional class, so the cache manager exists even when no
     * directory is configured.
     */
    @Bean(name = CacheManagementConstants.EXTERNAL_PRINCIPAL_DATA_CACHE_MANAGER)
    public CacheManager externalPrincipalDataCacheManager() {
        // Because the cache names are fixed here, the manager serves only these three caches and
        // does not create caches under other names on demand.
        return new ConcurrentMapCacheManager("external-users", "external-authorities", "external-group-emails");
    }

    /**
     * The condition matches when the url property is present and its value is not "false"; without
     * it neither bean below exists.
     */
    @Configuration
    @ConditionalOnProperty(prefix = "xl.security.auth.providers.ldap", name = "url")
    static class Directory {

        @Bean
        public DefaultSpringSecurityContextSource ldapContextSource(@Value("${xl.security.auth.providers.ldap.url}") String url,
                                                                    @Value("${xl.security.auth.providers.ldap.userDn:}") String userDn,
                                                                    @Value("${xl.security.auth.providers.ldap.password:}") String password) {
            DefaultSpringSecurityContextSource contextSource = new DefaultSpringSecurityContextSource(url);
            // The bind DN defaults to an empty string, so credentials are set only when a DN is
            // configured, and a password given without a DN is ignored.
            if (!userDn.isEmpty()) {
                contextSource.setUserDn(userDn);
                contextSource.setPassword(password);
            }
            return contextSource;
        }

        /**
         * The filter defaults take the login in place of {0}, so user "jdoe" is searched as
         * (uid=jdoe). For groups, the populator puts the user's DN in place of {0}, giving
         * (member=<user DN>). Empty search bases search from the base of the context source url.
         */
        @Bean
        public LdapAuthenticationProvider ldapAuthenticationProvider(DefaultSpringSecurityContextSource ldapContextSource,
                                                                     @Value("${xl.security.auth.providers.ldap.userSearch.searchBase:}") String userSearchBase,
                                                                     @Value("${xl.security.auth.providers.ldap.userSearch.searchFilter:(uid={0})}") String userSearchFilter,
                                                                     @Value("${xl.security.auth.providers.ldap.groupSearch.searchBase:}") String groupSearchBase,
                                                                     @Value("${xl.security.auth.providers.ldap.groupSearch.searchFilter:(member={0})}") String groupSearchFilter,
                                                                     @Value("${xl.security.auth.providers.ldap.groupEmailAttribute:mail}") String groupEmailAttribute,
                                                                     @Value("${xl.security.auth.providers.ldap.externalIdAttribute:}") String externalIdAttribute) {
            // The user is first found by the filter search, then authenticated by binding with the
            // found DN and the given password.
            BindAuthenticator authenticator = new BindAuthenticator(ldapContextSource);
            authenticator.setUserSearch(new FilterBasedLdapUserSearch(userSearchBase, userSearchFilter, ldapContextSource));
            DefaultLdapAuthoritiesPopulator authorities = new DefaultLdapAuthoritiesPopulator(ldapContextSource, groupSearchBase);
            authorities.setGroupSearchFilter(groupSearchFilter);
            // Group e-mails are searched under the same base as the groups, with a filter on the
            // group's cn.
            LdapGroupEmailProvider groupEmails = new LdapGroupEmailProvider(groupSearchBase, "(cn={0})", ldapContextSource);
            groupEmails.setGroupEmailAttribute(groupEmailAttribute);
            LdapAuthenticationProvider provider = new LdapAuthenticationProvider(authenticator, authorities, groupEmails);
            // The empty default becomes null, so no external id attribute is set rather than an
            // empty attribute name.
            provider.setExternalIdAttribute(externalIdAttribute.isEmpty() ? null : externalIdAttribute);
            return provider;
        }
    }
}
