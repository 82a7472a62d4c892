/*
 * Decides whether an authenticated principal may log in and, when it may, records activity and
 * updates the principal's authorities. Runner tokens pass without further checks. Admins receive
 * the authenticated-user authority with the system tenant. Other users need a profile that allows
 * login, and a first login, marked by a null last-active date, must claim a license seat or is
 * refused when none is free. Granted users get their tenant authority replaced and are installed
 * in a new security context. A disabled account or full seat count throws AccessDeniedException,
 * while a missing profile or unauthenticated input only yields a denied decision.
 */
package com.torrotro.deployit.plumbing.authorization;

import com.torrotro.xlrelease.domain.UserProfile;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.security.authentication.RunnerAuthenticationToken;
import com.torrotro.xlrelease.security.authority.TenantAuthority;
import com.torrotro.xlrelease.service.UserLastActiveActorService;
import com.torrotro.xlrelease.service.UserProfileService;
import com.torrotro.xlrelease.utils.TenantContext;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.authorization.AuthorizationResult;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.StringUtils;

public class LoginAuthorizationManager<T> implements AuthorizationManager<T> {

    private static final Logger logger = LoggerFactory.getLogger(LoginAuthorizationManager.class);
    private final UserProfileService userProfileService;
    private final UserLastActiveActorService userLastActiveActorService;

    public LoginAuthorizationManager(final UserProfileService userProfileService, final UserLastActiveActorService userLastActiveActorService) {
        this.userProfileService = userProfileService;
        this.userLastActiveActorService = userLastActiveActorService;
    }

    @Override
    public AuthorizationResult authorize(final Supplier<? extends Authentication> authentication, final T object) {
        // The supplier is read once, and a null authentication is turned into a denial in
        // isGranted rather than an exception.
        var granted = isGranted(authentication.get());
        return new AuthorizationDecision(granted);
    }

    private boolean isGranted(Authentication authentication) {
        return (authentication != null && authentication.isAuthenticated() && isAuthorized(authentication));
    }

    private boolean isAuthorized(Authentication authentication) {
        var username = authentication.getName();
        logger.debug("Checking if login allowed for [{}]", username);
        // Runner tokens skip the profile lookup, the license check and every authority or activity
        // update.
        if (authentication instanceof RunnerAuthenticationToken) {
            return true;
        }
        // Admins are recognised by name before any profile lookup, and their activity is recorded
        // under the literal "admin" rather than under the username.
        if (XLReleasePermissions.isAdmin(username)) {
            addAuthenticatedUserAuthority(authentication, TenantContext.SYSTEM_TENANT_ID());
            userLastActiveActorService.updateLastActive("admin");
            return true;
        }
        var userProfile = userProfileService.findByUsername(username);
        if (userProfile != null && userProfile.isLoginAllowed()) {
            // A null last-active date marks a user who has not yet held a seat; setting it to now
            // means later logins skip this license check.
            if (userProfile.getLastActive() == null) {
                if (!userProfileService.areLicensesAvailable()) {
                    logger.error("User [{}] is not authorized for login. There are no available seats left under your Release license. Please contact your Release administrator for further assistance.", username);
                    throw new AccessDeniedException("There are no available seats left under your Release license. Please contact your Release administrator for further assistance.");
                }
                logger.debug("Allocating license for user [{}]", username);
                userProfileService.updateLastActive(userProfile.getCanonicalId(), new Date(), true);
            }
            logger.debug("User [{}] is authorized for login", username);
            onAccessGranted(authentication, userProfile);
            return true;
        }
        // Only a disabled profile throws here, so its message reaches the caller, while an unknown
        // username falls through to a plain denial.
        if (userProfile != null && !userProfile.isLoginAllowed()) {
            logger.warn("Your account [{}] is currently disabled. Please contact your Release administrator for further assistance.", username);
            throw new AccessDeniedException("Your account is currently disabled. Please contact your Release administrator for further assistance.");
        }
        logger.error("User [{}] is not authorized for login", username);
        return false;
    }

    private void onAccessGranted(Authentication authentication, UserProfile userProfile) {
        // Activity is keyed by the profile's canonical id, not by the login name.
        userLastActiveActorService.updateLastActive(userProfile.getCanonicalId());
        // Add authenticated-user and tenant authorities and install the authentication in a fresh security context
        var newAuthentication = addAuthenticatedUserAuthority(authentication, userProfile.getTenantId());
        // newAuthentication is the same object, changed in place, and it is installed in an empty
        // context that replaces the one currently held.
        SecurityContext newCtxt = SecurityContextHolder.createEmptyContext();
        newCtxt.setAuthentication(newAuthentication);
        SecurityContextHolder.setContext(newCtxt);
    }

    /**
     * Replaces the tenant authorities of the authentication with the given tenant and adds the
     * authenticated-user authority, by setting the 'authorities' field through reflection.
     */
    @SuppressWarnings("unchecked")
    public static Authentication addAuthenticatedUserAuthority(Authentication authentication, String tenantId) {
        // Every existing TenantAuthority is dropped and the HashSet removes duplicate authorities;
        // for example {ROLE_X, tenant a} with tenant b becomes {ROLE_X, authenticated-user, tenant
        // b}.
        Collection<GrantedAuthority> authorities = (Collection) authentication
                .getAuthorities()
                .stream()
                .filter(authority -> !(authority instanceof TenantAuthority))
                .collect(Collectors.toCollection(HashSet::new));
        authorities.add(new SimpleGrantedAuthority("authenticated-user"));
        // A null or blank tenant id leaves the principal with no tenant authority at all.
        if (StringUtils.hasText(tenantId)) {
            authorities.add(new TenantAuthority(tenantId));
        }

        try {
            Field authoritiesField = findAuthoritiesField(authentication.getClass());
            authoritiesField.setAccessible(true); // Make the private field accessible
            authoritiesField.set(authentication, Collections.unmodifiableCollection(authorities)); // Set the new collection
        } catch (Exception ex) {
            // Any failure, such as a missing field or refused access, is only logged, and the
            // authentication is then returned with its authorities unchanged.
            logger.error("Unable to set authenticated-user authority into authentication", ex);
        }

        return authentication;
    }

    private static Field findAuthoritiesField(Class<?> clazz) throws NoSuchFieldException {
        // Walks up from the runtime class through its superclasses; the first class that declares
        // "authorities" wins, and reaching null means none does.
        while (clazz != null) {
            try {
                return clazz.getDeclaredField("authorities");
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass(); // Check superclass
            }
        }
        throw new NoSuchFieldException("Field 'authorities' not found in the class hierarchy.");
    }

}
