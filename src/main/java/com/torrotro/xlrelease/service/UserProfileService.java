/*
 * Manages stored user profiles: lookups by lower-cased username, creation from data returned by
 * PrincipalDataProvider, updates, deletion, and searches delegated to UserProfileRepository. save
 * and updateProfile both validate formats, lengths and email first, then may switch loginAllowed
 * off when the licence's user limit is reached, and publish created or updated events after
 * writing. Lookups return null rather than throwing when no profile exists. ensureCreated,
 * discover, createOrUpdate and resolveUserProfile differ in whether a missing profile is always
 * created, created only when the provider knows the user, refreshed from the provider, or only
 * built in memory.
 */
package com.torrotro.xlrelease.service;

import com.google.common.annotations.VisibleForTesting;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.license.License;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.service.LicenseService;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.content.WelcomeTemplateHandler;
import com.torrotro.xlrelease.domain.StartWelcomeReleaseEvent;
import com.torrotro.xlrelease.domain.UserProfile;
import com.torrotro.xlrelease.domain.events.UserProfileCreatedEvent;
import com.torrotro.xlrelease.domain.events.UserProfileDeletedEvent;
import com.torrotro.xlrelease.domain.events.UserProfileUpdatedEvent;
import com.torrotro.xlrelease.events.EventBus;
import com.torrotro.xlrelease.principaldata.PrincipalDataProvider;
import com.torrotro.xlrelease.principaldata.UserData;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.UserProfileRepository;
import com.torrotro.xlrelease.security.SessionService;
import com.torrotro.xlrelease.utils.UserProfileValidationConstants;
import com.torrotro.xlrelease.views.users.UserFilters;

import io.micrometer.core.annotation.Timed;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

import scala.Option;

@Service
public class UserProfileService {
    public static final String ROOT = Metadata.ConfigurationItemRoot.CONFIGURATION.getRootNodeName() + "/Users";
    /**
     * Property names whose values come from the principal data provider;
     * hasExternalPropertiesChanged compares only these.
     */
    private static final List<String> EXTERNAL_PROVIDER_PROPERTIES = Arrays.asList("email", "fullName", "externalId");
    private static final Logger logger = LoggerFactory.getLogger(UserProfileService.class);

    private final UserProfileRepository userProfileRepository;
    private final PrincipalDataProvider principalDataProvider;
    private final LicenseService licenseService;
    private final SessionService sessionService;
    private final EventBus eventBus;
    private final XlrConfig xlrConfig;

    @Autowired
    public UserProfileService(UserProfileRepository userProfileRepository, PrincipalDataProvider principalDataProvider, LicenseService licenseService, SessionService sessionService, EventBus eventBus, WelcomeTemplateHandler welcomeTemplateHandler, XlrConfig xlrConfig) {
        this.userProfileRepository = userProfileRepository;
        this.principalDataProvider = principalDataProvider;
        this.licenseService = licenseService;
        this.sessionService = sessionService;
        this.eventBus = eventBus;
        this.xlrConfig = xlrConfig;
    }

    /**
     * Walks the profile type's property descriptors, keeps those named email, fullName or
     * externalId, and returns true if any of them differs between the two profiles. If the type
     * declares none of them, allMatch over an empty stream is true and the result is false.
     */
    static public boolean hasExternalPropertiesChanged(UserProfile original, UserProfile updated) {
        return !original.getType().getDescriptor().getPropertyDescriptors().stream()
                .filter(pd -> EXTERNAL_PROVIDER_PROPERTIES.contains(pd.getName()))
                .allMatch(pd -> pd.areEqual(original, updated));
    }

    @Timed
    public List<UserProfile> findAll(Boolean fullProfile) {
        return userProfileRepository.findAll(fullProfile);
    }

    @Timed
    public void deleteByUsername(String username) {
        // Looked up before the delete so the deleted event can carry the profile. Deletion and
        // provider invalidation still run when no profile exists; only the event is replaced by a
        // warning.
        UserProfile profile = findByUsername(username);
        String id = toCanonicalId(username);
        userProfileRepository.delete(id);
        principalDataProvider.invalidate(username);
        if (null != profile) {
            eventBus.publish(new UserProfileDeletedEvent(profile));
        } else {
            logger.warn("User profile was not found for username '{}'", username);
        }
    }

    @Timed
    public int countUserWithLoginAllowed() {
        return userProfileRepository.countUserWithLoginAllowed();
    }

    @Timed
    public boolean areLicensesAvailable() {
        return areLicensesAvailable(licenseService.getLicense());
    }

    @Timed
    public List<UserProfile> search(String email, String fullName, Boolean loginAllowed, Date lastActiveAfter, Date lastActiveBefore, Long page, Long resultsPerPage) {
        // Page and page size are wrapped with Option.apply, so a null argument reaches the
        // repository as None.
        return userProfileRepository.customSearch(email, fullName, loginAllowed, lastActiveAfter, lastActiveBefore, Option.apply(page), Option.apply(resultsPerPage));
    }

    public Page<UserProfile> searchUserAccounts(UserFilters userFilters, Pageable pageable) {
        return userProfileRepository.searchUserProfiles(userFilters, pageable);
    }

    @Timed
    public UserProfile findByUsername(String username) {
        // Ids are the lower-cased username, so "Alice" and "alice" resolve to the same profile; an
        // empty result becomes null.
        return userProfileRepository.findById(toCanonicalId(username)).getOrElse(() -> null);
    }

    @Timed
    public void ensureCreated(String username) {
        // Creates a profile even when the provider does not find the user; the returned profile is
        // discarded.
        getOrCreate(username, true);
    }

    @Timed
    public UserProfile discover(String username) {
        // Unlike ensureCreated, returns null when there is no stored profile and the provider does
        // not find the user.
        return getOrCreate(username, false);
    }

    @Timed
    public UserProfile resolveUserProfile(String username) {
        return resolveUserProfile(username, true);
    }

    @Timed
    public UserProfile resolveUserProfile(String username, boolean resolveWithDataProvider) {
        UserProfile foundByUsername = findByUsername(username);
        if (foundByUsername != null) {
            return foundByUsername;
        } else {
            if (resolveWithDataProvider) {
                UserData userData = principalDataProvider.getUserData(username);
                return new UserProfile(username, userData.getEmail(), userData.getFullName(), true, userData.getExternalId());
            } else {
                return new UserProfile(username);
            }
        }
    }

    private UserProfile getOrCreate(String username, boolean createIfNotFound) {
        UserProfile existingUserProfile = findByUsername(username);
        if (existingUserProfile != null) {
            return existingUserProfile;
        } else {
            return createUserProfile(username, createIfNotFound);
        }
    }

    private UserProfile createUserProfile(final String username, final boolean createIfNotFound) {
        // The provider entry is invalidated right before it is read, so the new profile is built
        // from a fresh lookup.
        principalDataProvider.invalidate(username);
        UserData userData = principalDataProvider.getUserData(username);

        // With createIfNotFound true, a user unknown to the provider still gets a profile holding
        // whatever email, name and external id the provider returns.
        if (!userData.isFound() && !createIfNotFound) {
            return null;
        }

        // New profiles start with loginAllowed true; save may turn it off if no licence seat is
        // free.
        UserProfile profile = new UserProfile(username, userData.getEmail(), userData.getFullName(), true, userData.getExternalId());

        save(profile);
        return profile;
    }

    @Timed
    public UserProfile createOrUpdate(String username) {
        UserProfile profile = findByUsername(username);
        if (profile != null) {
            UserData userData = principalDataProvider.getUserData(username);
            if (userData.isFound()) {
                // Cloned before mutation so the comparison still sees the previous values.
                UserProfile original = CiCloneHelper.cloneCi(profile);
                if (Strings.isNotBlank(userData.getEmail())) {
                    profile.setEmail(userData.getEmail());
                }
                if (Strings.isNotBlank(userData.getFullName())) {
                    profile.setFullName(userData.getFullName());
                }
                profile.setExternalId(userData.getExternalId());
                if (hasExternalPropertiesChanged(original, profile)) {
                    logger.debug("Updating user profile for user [{}]", username);
                    updateProfile(profile);
                }
            }
            return profile;
        } else {
            logger.debug("Creating user profile for user [{}]", username);
            return createUserProfile(username, true);
        }
    }

    @Timed
    public void save(UserProfile profile) {
        // Validation runs before the licence check, so an invalid profile is rejected without
        // touching loginAllowed.
        validate(profile);

        // May switch loginAllowed to false before the write, so the stored profile reflects the
        // seat limit.
        revokeLoginAllowedAccordingTo(profile, licenseService.getLicense());

        // Existence by canonical id decides between update and create, and so which events are
        // published.
        if (userProfileRepository.exists(profile.getCanonicalId())) {
            userProfileRepository.update(Collections.singletonList(profile));
            eventBus.publish(new UserProfileUpdatedEvent(profile));
        } else {
            userProfileRepository.create(profile);
            eventBus.publish(new UserProfileCreatedEvent(profile));
            // Only a newly created profile also triggers a welcome release event, carrying the
            // username and the name UserInfoResolver derives from username and full name.
            eventBus.publish(new StartWelcomeReleaseEvent(profile.getName(), UserInfoResolver.getFullNameOrUsernameOf(profile.getName(), profile.getFullName())));
        }
    }

    @Timed
    public void updateProfile(UserProfile... profiles) {
        // Every profile is validated and licence-checked before any is written, so one invalid
        // profile aborts the whole batch with nothing updated.
        for (UserProfile userProfile : profiles) {
            validate(userProfile);

            revokeLoginAllowedAccordingTo(userProfile, licenseService.getLicense());
        }

        try {
            userProfileRepository.update(Arrays.asList(profiles));
        } finally {
            for (UserProfile userProfile : profiles) {
                if (!userProfile.isLoginAllowed()) {
                    sessionService.disconnect(userProfile.getName());
                }
                eventBus.publish(new UserProfileUpdatedEvent(userProfile));
            }
        }
    }

    public boolean updateLastActive(String canonicalId, Date lastActive, Boolean cacheEvict) {
        return userProfileRepository.updateLastActive(canonicalId, lastActive, cacheEvict);
    }

    public UserProfile findByUsernameForUpdate(String canonicalId) {
        // Returns null when the repository finds no profile for the id.
        return userProfileRepository.findByUsernameForUpdate(canonicalId).getOrElse(() -> null);
    }

    public int updateFailedLoginAttempt(String canonicalId, int newCount, Boolean newLocked, Date lastFailedAttemptAt, Boolean cacheEvict) {
        return userProfileRepository.updateFailedLoginAttempt(canonicalId, newCount, newLocked, lastFailedAttemptAt, cacheEvict);
    }

    @Timed
    public int updateLastActiveBatch(Map<String, Date> entries) {
        return userProfileRepository.updateLastActiveBatch(entries);
    }

    @Timed
    public void validate(UserProfile profile) {
        // Blank date and time formats and a null first day of week pass; any other value must be
        // in the matching accepted set from UserProfileValidationConstants.
        Checks.checkArgument(
                Strings.isBlank(profile.getDateFormat()) || UserProfileValidationConstants.ACCEPTED_DATE_FORMATS.contains(profile.getDateFormat()),
                "Date format '%s' is not supported",
                profile.getDateFormat()
        );
        Checks.checkArgument(
                Strings.isBlank(profile.getTimeFormat()) || UserProfileValidationConstants.ACCEPTED_TIME_FORMATS.contains(profile.getTimeFormat()),
                "Time format '%s' is not supported",
                profile.getTimeFormat()
        );
        Checks.checkArgument(
                profile.getFirstDayOfWeek() == null || UserProfileValidationConstants.ACCEPTED_FIRST_DAY_OF_WEEK_FORMATS.contains(profile.getFirstDayOfWeek()),
                "Week start value '%s' is not supported",
                profile.getFirstDayOfWeek()
        );
        // The length limits apply only to non-blank values. For example, a 256-character full name
        // fails while a 255-character one passes.
        Checks.checkArgument(
                Strings.isBlank(profile.getFullName()) || profile.getFullName().length() <= 255,
                "Maximum allowed length for the full name is 255 characters. Provide an entry with fewer characters.",
                profile.getFullName()
        );
        Checks.checkArgument(
                Strings.isBlank(profile.getEmail()) || profile.getEmail().length() <= 255,
                "Maximum allowed length for the email is 255 characters. Provide an entry with fewer characters.",
                profile.getEmail()
        );

        // The email pattern comes from configuration, and String.matches requires it to match the
        // whole address rather than a part of it.
        String emailRegex = xlrConfig.userProfile_emailRegex();
        Checks.checkArgument(
                Strings.isBlank(profile.getEmail()) || profile.getEmail().matches(emailRegex),
                "The email address '%s' is invalid. Provide a valid email address.",
                profile.getEmail()
        );
    }

    @VisibleForTesting
    void revokeLoginAllowedAccordingTo(UserProfile profile, License license) {
        // Only a profile that requests login can lose it; one already disallowed is left
        // untouched.
        if (!profile.isLoginAllowed()) {
            return;
        }

        // Login is revoked only when the seat limit is reached and the profile would newly take a
        // seat. A user who already held login and has been active keeps it even when the limit is
        // full.
        if (!areLicensesAvailable(license) && isEnablingLicenseForUserProfile(profile)) {
            logger.info("Disabling login authorization request for user [{}]. There are no available seats left under your Release license. " + "Please contact your Release administrator for further assistance.", profile.getName());
            profile.setLoginAllowed(false);
        }
    }

    private boolean isEnablingLicenseForUserProfile(UserProfile updatedProfile) {
        // A profile with no lastActive is not counted as newly taking a seat, so it keeps
        // loginAllowed whatever the limit.
        if (!updatedProfile.isLoginAllowed() || updatedProfile.getLastActive() == null) {
            return false;
        }

        // The stored profile is read bypassing the repository cache.
        UserProfile existingProfile = userProfileRepository.findByIdBypassCache(updatedProfile.getCanonicalId()).getOrElse(() -> null);

        // The update takes a new seat when no stored profile exists, when the stored one had login
        // disallowed, or when it had never been active.
        return existingProfile == null || !existingProfile.isLoginAllowed() || existingProfile.getLastActive() == null;
    }

    private boolean areLicensesAvailable(License license) {
        String maxNumberOfUsers = license.getStringValue(LicenseProperty.MAX_NUMBER_OF_USERS);
        // A missing MAX_NUMBER_OF_USERS value means no limit. Otherwise the count must be strictly
        // below it: with a limit of "10" and 10 users allowed to log in, no seat is available. A
        // non-numeric value makes Integer.parseInt throw.
        return maxNumberOfUsers == null || countUserWithLoginAllowed() < Integer.parseInt(maxNumberOfUsers);
    }

    private String toCanonicalId(String username) {
        // Canonical ids are the username lower-cased with the JVM's default locale.
        return username.toLowerCase();
    }

}
