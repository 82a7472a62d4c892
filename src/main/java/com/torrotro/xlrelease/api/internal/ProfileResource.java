/*
 * Lets the authenticated user read and update their own profile. Both endpoints load the same
 * three things for the current user: the stored profile, principal data, and whether the user
 * exists in the local repository. From these they compute the personal access token flag the same
 * way. Saving overwrites the profile's display settings and persists them. It then changes the
 * password only for repository users who supplied one, and ends their sessions after a successful
 * change.
 */
package com.torrotro.xlrelease.api.internal;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.UserService;
import com.torrotro.xlrelease.api.v1.forms.UserAccount;
import com.torrotro.xlrelease.domain.UserProfile;
import com.torrotro.xlrelease.domain.validators.UserAccountValidator;
import com.torrotro.xlrelease.features.PersonalAccessTokenFeature;
import com.torrotro.xlrelease.principaldata.PrincipalDataProvider;
import com.torrotro.xlrelease.principaldata.UserData;
import com.torrotro.xlrelease.security.SessionService;
import com.torrotro.xlrelease.service.UserProfileService;
import com.torrotro.xlrelease.service.Users;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Exposes API to manage your own profile.
 */
@Path("/profile")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class ProfileResource {

    private final UserProfileService userProfileService;
    private final UserService userService;
    private final Users users;
    private final SessionService sessionService;
    private final UserAccountValidator userAccountValidator;
    private final PrincipalDataProvider principalDataProvider;
    private final PersonalAccessTokenFeature personalAccessTokenFeature;

    @Autowired
    public ProfileResource(UserProfileService userProfileService,
                           UserService userService,
                           Users users,
                           UserAccountValidator userAccountValidator,
                           SessionService sessionService,
                           PrincipalDataProvider principalDataProvider,
                           PersonalAccessTokenFeature personalAccessTokenFeature) {
        this.userProfileService = userProfileService;
        this.userService = userService;
        this.users = users;
        this.userAccountValidator = userAccountValidator;
        this.sessionService = sessionService;
        this.principalDataProvider = principalDataProvider;
        this.personalAccessTokenFeature = personalAccessTokenFeature;
    }

    @GET
    public UserAccount getProfile() {
        // Taken from the security context, so a caller can only ever read their own profile.
        String authenticatedUsername = Permissions.getAuthenticatedUserName();
        UserProfile userProfile = userProfileService.findByUsername(authenticatedUsername);
        UserData userData = principalDataProvider.getUserData(authenticatedUsername);
        boolean isInternal = users.userExistsInRepository(authenticatedUsername);
        // Personal access tokens show as enabled when the feature is on, for a user stored in the
        // repository or one the principal data provider finds.
        boolean personalAccessTokenEnabled = personalAccessTokenFeature.enabled() && (isInternal || userData.isFound());
        // The account view is built from the stored profile plus the two computed flags.
        return new UserAccount(userProfile.getName(), userProfile, isInternal, personalAccessTokenEnabled);
    }

    @PUT
    public UserAccount saveProfile(UserAccount account) {
        String authenticatedUsername = Permissions.getAuthenticatedUserName();
        UserProfile profile = userProfileService.findByUsername(authenticatedUsername);
        UserData userData = principalDataProvider.getUserData(authenticatedUsername);
        boolean isInternal = users.userExistsInRepository(authenticatedUsername);
        // Same rule as in getProfile, evaluated before any change is made.
        boolean personalAccessTokenEnabled = personalAccessTokenFeature.enabled() && (isInternal || userData.isFound());
        // All nine fields are overwritten with whatever the request carries, so clients must send
        // every field, not only the changed ones.
        profile.setEmail(account.getEmail());
        profile.setFullName(account.getFullName());
        profile.setDateFormat(account.getDateFormat());
        profile.setTimeFormat(account.getTimeFormat());
        profile.setTimezone(account.getTimezone());
        profile.setFirstDayOfWeek(account.getFirstDayOfWeek());
        profile.setAnalyticsEnabled(account.isAnalyticsEnabled());
        profile.setDefaultGlobalPage(account.getDefaultGlobalPage());
        profile.setDefaultFolderPage(account.getDefaultFolderPage());
        // The profile is saved before password handling, so a rejected password change still
        // leaves these profile changes stored.
        userProfileService.updateProfile(profile);
        // Change password if provided
        if (account.hasPassword()) {
            // For users not stored in the repository, any supplied password is ignored without
            // error.
            if (isInternal) {
                // This IllegalArgumentException is thrown outside the try block below, so it is
                // not turned into InvalidPreviousPasswordException.
                Preconditions.checkArgument(Strings.isNotBlank(account.getPreviousPassword()), "Previous password must be provided when changing the password.");
                // The new password is validated before the old one is checked by the user service.
                userAccountValidator.checkPassword(account.getPassword());
                try {
                    // An IllegalArgumentException from here, or from the disconnect that follows,
                    // is reported as an invalid previous password with status 400.
                    userService.modifyPassword(authenticatedUsername, account.getPassword(), account.getPreviousPassword());
                    // Reached only after a successful change, and ends the user's sessions.
                    sessionService.disconnect(authenticatedUsername);
                } catch (IllegalArgumentException iae) {
                    throw new InvalidPreviousPasswordException(iae);
                }
            }
        }
        return new UserAccount(profile.getName(), profile, isInternal, personalAccessTokenEnabled);
    }

    /**
     * The annotation maps this exception to an HTTP 400 response.
     */
    @HttpResponseCodeResult(statusCode = 400)
    public static class InvalidPreviousPasswordException extends DeployitException {

        public InvalidPreviousPasswordException(Throwable cause) {
            super(cause);
        }
    }
}
