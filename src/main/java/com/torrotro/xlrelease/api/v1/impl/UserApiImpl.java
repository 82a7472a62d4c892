/*
 * Exposes user account management over REST. The Response-returning methods copy a path username
 * into the body where needed, delegate to the object-returning methods, and wrap the result as 200
 * or 204. Operations check EDIT_SECURITY, or AUDIT_ALL for reading, and some also let the
 * authenticated user act on their own account. Profiles go through UserProfileService, while
 * credentials of internal users (those present in the user repository) go through UserService.
 * Password changes and deletions also disconnect the user's sessions through SessionService.
 */
package com.torrotro.xlrelease.api.v1.impl;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.checks.Checks.IncorrectArgumentException;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.UserService;
import com.torrotro.xlrelease.api.internal.ProfileResource;
import com.torrotro.xlrelease.api.v1.UserApi;
import com.torrotro.xlrelease.api.v1.forms.UserAccount;
import com.torrotro.xlrelease.domain.UserProfile;
import com.torrotro.xlrelease.domain.validators.UserAccountValidator;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.SessionService;
import com.torrotro.xlrelease.service.UserProfileService;
import com.torrotro.xlrelease.service.Users;
import com.torrotro.xlrelease.service.accountlock.AccountLockProtectionService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.views.ChangePasswordView;

import io.micrometer.core.annotation.Timed;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.google.common.base.Preconditions.checkArgument;
import static com.torrotro.deployit.security.permission.PlatformPermissions.EDIT_SECURITY;
import static com.torrotro.xlrelease.security.XLReleasePermissions.AUDIT_ALL;
import static com.torrotro.xlrelease.security.XLReleasePermissions.isAdmin;
import static jakarta.ws.rs.core.Response.Status.NOT_FOUND;
import static java.util.stream.Collectors.toList;

@Controller
public class UserApiImpl implements UserApi {

    private static final Logger logger = LoggerFactory.getLogger(UserApiImpl.class);

    private final UserProfileService userProfileService;
    private final PermissionChecker permissions;
    private final Users users;
    private final UserService userService;
    private final SessionService sessionService;
    private final UserAccountValidator userAccountValidator;
    private final AccountLockProtectionService accountLockProtectionService;

    @Autowired
    public UserApiImpl(UserProfileService userProfileService, PermissionChecker permissions, Users users,
                       UserService userService, SessionService sessionService,
                       UserAccountValidator userAccountValidator,
                       AccountLockProtectionService accountLockProtectionService) {
        this.userProfileService = userProfileService;
        this.permissions = permissions;
        this.users = users;
        this.userService = userService;
        this.sessionService = sessionService;
        this.userAccountValidator = userAccountValidator;
        this.accountLockProtectionService = accountLockProtectionService;
    }

    @Override
    @Timed
    public Response createUser(String username, UserAccount userAccount) {
        // The username from the path replaces any username in the body, so the path value is the
        // one created. The response carries the account read back by the object overload.
        userAccount.setUsername(username);
        UserAccount createdAccount = createUser(userAccount);
        return Response.ok(createdAccount).build();
    }

    @Override
    @Timed
    public Response updateUser(String username, UserAccount userAccount) {
        userAccount.setUsername(username);
        UserAccount updatedAccount = updateUser(userAccount);
        return Response.ok(updatedAccount).build();
    }

    @Override
    @Timed
    public Response updateUsersRest(Collection<UserAccount> userAccounts) {
        updateUsers(userAccounts);
        return Response.noContent().build();
    }

    @Override
    @Timed
    public Response updatePassword(String username, ChangePasswordView changePasswordView) {
        // Only the two password fields of the view are used; the username always comes from the
        // path.
        updatePassword(username, changePasswordView.getCurrentPassword(), changePasswordView.getNewPassword());
        return Response.noContent().build();
    }

    @Override
    @Timed
    public Response deleteUserRest(String username) {
        deleteUser(username);
        return Response.noContent().build();
    }

    @Override
    @Timed
    public Response unlockUser(String username) {
        logger.debug("Unlocking user {}", username);
        // Requires EDIT_SECURITY. Unlike getUser, a missing user yields a plain 404 response here
        // instead of an exception.
        permissions.check(EDIT_SECURITY);
        UserProfile userProfile = userProfileService.findByUsername(username);
        if (userProfile == null) {
            logger.info("User {} does not exist", username);
            return Response.status(NOT_FOUND).build();
        }
        logger.debug("User {} has been unlocked", username);
        accountLockProtectionService.unlockAccount(userProfile);
        return Response.ok().build();
    }

    @Override
    @Timed
    public List<UserAccount> findUsers(String email,
                                 String fullName,
                                 Boolean loginAllowed,
                                 Boolean external,
                                 Date lastActiveAfter,
                                 Date lastActiveBefore,
                                 Long page,
                                 Long resultsPerPage) {

        // Either EDIT_SECURITY or AUDIT_ALL suffices. The external flag is not passed to search
        // but applied afterwards, so a page can hold fewer than resultsPerPage accounts. Example:
        // a page of 20 profiles with 5 external ones returns 15 accounts when external is false.
        permissions.checkAny(EDIT_SECURITY, AUDIT_ALL);
        List<UserProfile> userProfiles = userProfileService.search(email, fullName, loginAllowed, lastActiveAfter, lastActiveBefore, page, resultsPerPage);
        // Repository usernames are fetched once per call and then matched case-insensitively
        // against each profile in isInternalUser.
        List<String> internalNames = users.getRepositoryUsernames();
        return userProfiles.stream().map(profile -> new UserAccount(profile.getCanonicalId(), profile,
                isInternalUser(internalNames, profile.getCanonicalId())))
                .filter(account -> external == null || account.isExternal() == external).collect(toList());
    }

    @Override
    @Timed
    public UserAccount getUser(String username) {
        // Access is granted for a lookup of the caller's own name or with EDIT_SECURITY or
        // AUDIT_ALL; otherwise the denial names EDIT_SECURITY. A missing profile becomes a
        // NotFoundException, which JAX-RS maps to 404.
        if(isUsernameLoggedIn(username) || permissions.hasGlobalPermission(EDIT_SECURITY) || permissions.hasGlobalPermission(AUDIT_ALL)) {
            Optional<UserProfile> byUsername = Optional.ofNullable(userProfileService.findByUsername(username));
            Optional<UserAccount> userAccount = byUsername.flatMap(u -> Optional.of(new UserAccount(username, u,
                    users.userExistsInRepository(username))));

            return userAccount.orElseThrow(() -> new NotFoundException(String.format("User [%s] not found", username)));
        }else{
            throw PermissionDeniedException.forPermission(EDIT_SECURITY, (String) null);
        }
    }

    @Override
    @Timed
    public UserAccount createUser(UserAccount userAccount) {
        // Order matters: the permission check, account validation and profile validation all run
        // before anything is written. Repository credentials are created only for non-external
        // accounts, and before the profile is saved.
        permissions.check(EDIT_SECURITY);

        userAccountValidator.check(userAccount);

        logger.info(String.format("Creating user [%s]", userAccount.getUsername()));

        UserProfile userProfile = userAccount.toUserProfile();
        userProfileService.validate(userProfile);

        if (!userAccount.isExternal()) {
            userService.create(userAccount.getUsername(), userAccount.getPassword());
        }
        userProfileService.save(userProfile);

        // Returns the account as read back from storage rather than the input. getUser's
        // permission check passes because EDIT_SECURITY was already required above.
        return getUser(userAccount.getUsername());
    }

    @Override
    @Timed
    public UserAccount updateUser(UserAccount userAccount) {
        String username = userAccount.getUsername();
        // Users may update their own profile without EDIT_SECURITY. The input account is returned
        // unchanged, not re-read.
        if (!isUsernameLoggedIn(username) && !permissions.hasGlobalPermission(EDIT_SECURITY)) {
            throw PermissionDeniedException.forPermission(EDIT_SECURITY, (String) null);
        }
        logger.info(String.format("Updating user [%s]", username));
        final UserProfile profile = userAccount.toUserProfile();
        userProfileService.updateProfile(profile);
        return userAccount;
    }

    @Override
    @Timed
    public void updateUsers(Collection<UserAccount> userAccounts) {
        permissions.check(EDIT_SECURITY);
        // Every username is checked before any profile is built, so one blank username rejects the
        // whole batch with IllegalArgumentException and nothing is updated. All profiles then go
        // to a single updateProfile call.
        userAccounts.forEach(user -> checkArgument(Strings.isNotBlank(user.getUsername()), "Username is required"));
        logger.info(String.format("Updating %d users", userAccounts.size()));
        UserProfile[] userProfilesToUpdate = userAccounts.stream().map(UserAccount::toUserProfile).toArray(UserProfile[]::new);
        userProfileService.updateProfile(userProfilesToUpdate);
    }

    @Override
    @Timed
    public void updatePassword(String username,
                               String currentPassword,
                               String newPassword) {
        // Holders of EDIT_SECURITY who change another user's password skip the current password.
        // Anyone changing their own, including those holders, must supply it. Example: an
        // administrator resetting 'bob' uses the two-argument modifyPassword, while 'bob' himself
        // needs currentPassword.
        boolean canEditSecurity = permissions.hasGlobalPermission(EDIT_SECURITY);
        if(!canEditSecurity && !isUsernameLoggedIn(username)) {
            throw PermissionDeniedException.forPermission(EDIT_SECURITY, (String) null);
        }
        // Only users present in the repository have a stored password here; any other name is
        // rejected with IncorrectArgumentException.
        if (users.userExistsInRepository(username)) {

            // Runs outside the try block, so failures from this check are not turned into
            // InvalidPreviousPasswordException.
            userAccountValidator.checkPassword(newPassword);

            try {
                checkArgument(Strings.isNotBlank(newPassword), "Password cannot be empty.");
                logger.info(String.format("Updating password of user [%s]", username));

                if (canEditSecurity && !isUsernameLoggedIn(username)) {
                    userService.modifyPassword(username, newPassword);
                } else {
                    checkArgument(Strings.isNotBlank(currentPassword), "currentPassword must be provided when changing the password.");
                    userService.modifyPassword(username, newPassword, currentPassword);
                }
                // Runs only after modifyPassword returned, disconnecting that user's existing
                // sessions.
                sessionService.disconnect(username);
            } catch (IllegalArgumentException e) {
                throw new ProfileResource.InvalidPreviousPasswordException(e);
            }

        } else {
            throw new IncorrectArgumentException("Cannot update a password of an external user");
        }
    }

    @Override
    @Timed
    public void deleteUser(String username) {
        // All checks run before any deletion. In turn they require the permission, a name not
        // matched by isAdmin, a name other than the caller's own, and an existing profile.
        permissions.check(EDIT_SECURITY);
        checkArgument(!isAdmin(username), "Admin user cannot be deleted.");
        checkArgument(!isUsernameLoggedIn(username), "Your own account cannot be deleted.");

        //check for existing of the user in UserProfileService will be done before deletion
        getUser(username);

        logger.info(String.format("Deleting user [%s]", username));

        // Repository credentials exist only for internal users. The profile is deleted and
        // sessions disconnected in both cases.
        if (users.userExistsInRepository(username)) {
            userService.delete(username);
        }

        userProfileService.deleteByUsername(username);
        sessionService.disconnect(username);
    }

    /**
     * Case-insensitive, so 'Bob' matches an authenticated 'bob'.
     */
    private boolean isUsernameLoggedIn(String username) {
        return username.equalsIgnoreCase(User.AUTHENTICATED_USER.getName());
    }

    /**
     * Linear, case-insensitive scan: 'Alice' counts as internal when the list holds 'alice'. An
     * empty list makes every user non-internal.
     */
    private boolean isInternalUser(List<String> internalNames, String name) {
        for (String internalName : internalNames) {
            if(name.equalsIgnoreCase(internalName)){
                return true;
            }
        }
        return false;
    }
}
