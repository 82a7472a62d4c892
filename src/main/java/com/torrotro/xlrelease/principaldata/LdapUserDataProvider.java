/*
 * Reads a user's e-mail, display name, optional external id and granted authorities from LDAP.
 * Both lookups start with the same user search. A found entry goes to LdapDataHelper for
 * attributes or to the authorities populator for roles. A missing user or an LDAP error gives
 * UserData.NOT_FOUND or an empty collection. The search and populator are either passed in
 * directly or pulled by reflection from a Spring LdapAuthenticationProvider and its
 * BindAuthenticator.
 */
package com.torrotro.xlrelease.principaldata;

import com.torrotro.deployit.booter.local.utils.Strings;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.ldap.authentication.AbstractLdapAuthenticator;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.search.LdapUserSearch;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;

class LdapUserDataProvider implements UserDataProvider {

    private static final Logger logger = LoggerFactory.getLogger(LdapUserDataProvider.class);
    /**
     * Fixed attribute names, read for every user found.
     */
    private final String mailAttribute = "mail";
    private final String displayNameAttribute = "displayName";
    private LdapUserSearch userSearch;
    private LdapAuthoritiesPopulator authoritiesPopulator;
    /**
     * Set only by the first constructor; when it is blank, no external id is read.
     */
    private String externalIdAttribute;

    /**
     * Reads the user search and the authorities populator from the given Spring LDAP provider
     * through its non-public accessors; failures are logged.
     *
     * @param authProvider       Spring-Ldap provider
     * @param externalIdAttribute attribute of unique user identifier to get
     */
    public LdapUserDataProvider(LdapAuthenticationProvider authProvider, String externalIdAttribute) {
        try {
            // The authenticator is cast to BindAuthenticator. If any reflective step throws, it is
            // logged, the remaining fields stay null, and later searches fail inside
            // searchForUserData's catch with empty results.
            final BindAuthenticator authenticator =
                    invokePrivateMethod(authProvider, LdapAuthenticationProvider.class, "getAuthenticator", BindAuthenticator.class);
            // The lookup targets AbstractLdapAuthenticator because getUserSearch is declared
            // there, and getDeclaredMethod does not see inherited methods.
            this.userSearch =
                    invokePrivateMethod(authenticator, AbstractLdapAuthenticator.class, "getUserSearch", LdapUserSearch.class);
            this.authoritiesPopulator =
                    invokePrivateMethod(authProvider, LdapAuthenticationProvider.class, "getAuthoritiesPopulator", LdapAuthoritiesPopulator.class);
            // Assigned last, so it stays null if any reflective call above failed.
            this.externalIdAttribute = externalIdAttribute;
        } catch (Exception ex) {
            logger.warn("Error constructing LdapDataProviderBase", ex);
        }
    }

    /**
     * Creates the provider from an explicit user search and authorities populator.
     *
     * @param userSearch           Spring-security ldap user-search
     * @param authoritiesPopulator Spring-security ldap group-search
     */
    public LdapUserDataProvider(LdapUserSearch userSearch, LdapAuthoritiesPopulator authoritiesPopulator) {
        // Leaves externalIdAttribute null, so users created this way never get an external id.
        this.userSearch = userSearch;
        this.authoritiesPopulator = authoritiesPopulator;
    }

    /**
     * Looks up the method on the declaring class that is passed in, not on the runtime class of target,
     * because getDeclaredMethod does not see inherited methods.
     */
    private static <T, R> R invokePrivateMethod(Object target, Class<T> type, String methodName, Class<R> returnType) throws Exception {
        // Looks up only a zero-argument method of that exact name on the given class.
        final Method method = type.getDeclaredMethod(methodName);
        // Needed to call a method that is not public.
        method.setAccessible(true);
        // A result of another type fails here with ClassCastException, which reaches the
        // constructor's catch.
        return returnType.cast(method.invoke(target));
    }

    @Override
    public UserData getUserData(String username) {
        return searchForUserData(username).map(data -> {
            String email = LdapDataHelper.readStringAttribute(username, data, mailAttribute);
            String fullName = LdapDataHelper.readStringAttribute(username, data, displayNameAttribute);
            String externalId = null;
            // A third attribute is read only when an external id attribute is configured;
            // otherwise externalId stays null in the returned UserData.
            if (Strings.isNotBlank(externalIdAttribute)) {
                externalId = LdapDataHelper.readStringAttribute(username, data, externalIdAttribute);
            }
            logger.info("Email: {} displayName: {} and externalId: {} have been read from LDAP", email, fullName, externalId);
            return new UserData(email, fullName, externalId);
        }).orElse(UserData.NOT_FOUND);
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities(final String username) {
        // The populator gets the user's own entry plus the username. A user who is not found gets
        // an empty list without the populator being asked.
        return searchForUserData(username).map(data -> authoritiesPopulator.getGrantedAuthorities(data, username))
                .orElse(Collections.emptyList());
    }

    private Optional<DirContextOperations> searchForUserData(String username) {
        try {
            // A user who matches nothing raises UsernameNotFoundException. ofNullable also turns a
            // null result into empty.
            return Optional.ofNullable(userSearch.searchForUser(username));
        } catch (UsernameNotFoundException e) {
            // Logged at info because a missing user is an expected result; all other errors are
            // logged at warn.
            logger.info("User with username: {} not found", username);
        } catch (Exception e) {
            logger.warn("Error accessing LDAP server", e);
        }
        return Optional.empty();
    }
}
