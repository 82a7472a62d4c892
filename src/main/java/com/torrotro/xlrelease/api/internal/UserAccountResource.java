/*
 * Serves a JSON REST resource under /users that lists, creates, updates and deletes user accounts.
 * Each account pairs a credential kept by UserService with a separate profile kept by
 * UserProfileService. The create, update and delete endpoints first require EDIT_SECURITY, then
 * validate input, then write the credential and profile stores in a fixed order. When a password
 * changes or a user is removed, the endpoint then ends that user's sessions. Listing combines a
 * paged profile search with the repository's usernames to mark which accounts are internal.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.security.UserService;
import com.torrotro.deployit.security.authentication.UserAlreadyExistsException;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlplatform.security.dto.PasswordValidationResult;
import com.torrotro.xlrelease.api.v1.forms.UserAccount;
import com.torrotro.xlrelease.domain.UserProfile;
import com.torrotro.xlrelease.domain.validators.UserAccountValidator;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.SessionService;
import com.torrotro.xlrelease.service.UserProfileService;
import com.torrotro.xlrelease.service.Users;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.utils.TenantContext;
import com.torrotro.xlrelease.views.UserView;
import com.torrotro.xlrelease.views.users.UserFilters;

import io.micrometer.core.annotation.Timed;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Controller;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.security.permission.PlatformPermissions.EDIT_SECURITY;
import static com.torrotro.xlrelease.security.XLReleasePermissions.isAdmin;
import static com.torrotro.xlrelease.utils.SortSupport.toSort;
import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static jakarta.ws.rs.core.Response.Status.NOT_FOUND;

@Path("/users")
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
@Controller
public class UserAccountResource {
    /**
     * Upper bound enforced in find: a request with resultsPerPage 150 fails checkArgument before
     * any search runs, while 100 is accepted.
     */
    private static final long MAX_PAGE_SIZE = 100L;

    private final UserService userService;
    private final Users users;
    private final UserProfileService userProfileService;
    private final PermissionChecker permissionChecker;
    private final SessionService sessionService;
    private final UserAccountValidator userAccountValidator;

    @Autowired
    public UserAccountResource(UserService userService, Users users, UserProfileService userProfileService, PermissionChecker permissionChecker, SessionService sessionService, UserAccountValidator userAccountValidator) {
        this.userService = userService;
        this.users = users;
        this.userProfileService = userProfileService;
        this.permissionChecker = permissionChecker;
        this.sessionService = sessionService;
        this.userAccountValidator = userAccountValidator;
    }

    @GET
    public Page<UserAccount> find(@BeanParam UserFilters userFilters,
                                        @DefaultValue("0") @QueryParam("page") Integer page,
                                        @DefaultValue("50") @QueryParam("resultsPerPage") Integer resultsPerPage,
                                        @Context UriInfo uriInfo) {
        permissionChecker.check(PlatformPermissions.EDIT_SECURITY);
        checkArgument(resultsPerPage <= MAX_PAGE_SIZE, "Number of results per page cannot be more than %d", MAX_PAGE_SIZE);

        // Page numbers are zero-based, as PageRequest expects, and the sort order is read from the
        // request URI by toSort.
        Pageable pageable = PageRequest.of(page, resultsPerPage, toSort(uriInfo));
        Page<UserProfile> userProfiles = userProfileService.searchUserAccounts(userFilters, pageable);
        // Fetched once per request, so the mapping below only scans this in-memory list for each
        // row.
        List<String> internalNames = users.getRepositoryUsernames();

        // Page.map keeps the page number, size and total and converts only the content. Each
        // profile becomes a UserAccount whose name is its id with the root prefix removed.
        return userProfiles.map(p -> {
            String name = extractName(p.getId());
            // The internal flag is matched on the profile's name, while the account name above
            // comes from the id.
            boolean internal = isInternalUser(internalNames, p.getName());
            return new UserAccount(name, p, internal);
        });
    }

    @GET
    @Timed
    @Path("names")
    public List<UserView> getUsernames() {
        List<UserProfile> allUserProfiles = userProfileService.findAll(false);
        String currentTenantId = TenantContext.getTenant();

        // The system tenant sees profiles of every tenant, and any other tenant sees only profiles
        // whose tenant id equals the current one.
        if (TenantContext.isSystemTenant()) {
            return allUserProfiles.stream()
                    .map(profile -> new UserView(profile.getId(), profile.getFullName(), profile.getEmail()))
                    .toList();
        }

        return allUserProfiles.stream()
                .filter(userProfile -> userProfile.getTenantId().equals(currentTenantId))
                .map(profile -> new UserView(profile.getId(), profile.getFullName(), profile.getEmail()))
                .toList();
    }

    @POST
    public void create(UserAccount account) {
        // All checks run before anything is stored: permission, account rules, profile rules, then
        // an existing-profile check. A rejected request therefore leaves both stores untouched.
        permissionChecker.check(EDIT_SECURITY);
        userAccountValidator.check(account);
        userProfileService.validate(account.toUserProfile());
        checkNoUserProfileAlreadyExists(account.getUsername());

        // The credential is created before the profile. If the repository already holds the
        // username, insertUser returns false and no profile is saved.
        boolean created = insertUser(account);
        if (!created) {
            throw new UserAlreadyExistsException(account.getUsername());
        }
        userProfileService.save(account.toUserProfile());
    }

    @PUT
    @Timed
    public Response update(UserAccount account) {
        permissionChecker.check(EDIT_SECURITY);

        String username = account.getUsername();
        checkArgument(Strings.isNotBlank(username), "User name cannot be empty.");
        // A missing profile gives 404 instead of an exception, and credentials are left unchanged
        // in that case.
        UserProfile profile = userProfileService.findByUsername(username);
        if (profile == null) {
            return Response.status(NOT_FOUND).build();
        }

        profile.setEmail(account.getEmail());
        profile.setFullName(account.getFullName());
        profile.setLoginAllowed(account.isLoginAllowed());

        // The profile is saved before any password change, so a later password rejection still
        // keeps these field updates.
        userProfileService.updateProfile(profile);

        // The password is changed only for users whose credential is in the repository. For any
        // other user, a password in the request is ignored.
        if (account.hasPassword() && users.userExistsInRepository(username)) {
            userAccountValidator.checkPassword(account.getPassword());
            // When the target is the authenticated user, the previous password is passed as well.
            // Otherwise the two-argument form sets the new password alone.
            if (isUsernameLoggedIn(username)) {
                userService.modifyPassword(username, account.getPassword(), account.getPreviousPassword());
            } else {
                userService.modifyPassword(username, account.getPassword());
            }
            // Ends the user's existing sessions after a password change.
            sessionService.disconnect(username);
        }

        return Response.ok().build();
    }

    @DELETE
    @Timed
    public void delete(UserAccount account) {
        permissionChecker.check(EDIT_SECURITY);

        String username = account.getUsername();
        checkArgument(Strings.isNotBlank(username), "User name cannot be empty.");
        // Refuses removal of the account that isAdmin recognises, before any store is touched.
        checkArgument(!isAdmin(username), "Admin user cannot be deleted.");

        // The credential is removed first, then the profile, then the sessions.
        userService.delete(username);
        userProfileService.deleteByUsername(username);
        sessionService.disconnect(username);
    }

    @POST
    @Timed
    @Path("validatePassword")
    public List<PasswordValidationResult> validatePassword(UserAccount account) {
        // A missing password is validated as an empty string, so the validator always receives a
        // non-null value and reports which rules it fails.
        String password = account.getPassword() == null ? "" : account.getPassword();
        return userAccountValidator.validatePassword(password);
    }

    private boolean isUsernameLoggedIn(String username) {
        // Case-insensitive, so a username of "Alice" matches an authenticated user named "alice".
        return username.equalsIgnoreCase(User.AUTHENTICATED_USER.getName());
    }

    private void checkNoUserProfileAlreadyExists(String username) {
        boolean userProfileExists = userProfileService.findByUsername(username) != null;
        if (userProfileExists) {
            throw new UserAlreadyExistsException(username);
        }
    }

    /**
     * Turns the duplicate-user exception into false so that create can rethrow it with the
     * username; any other exception propagates unchanged.
     */
    private boolean insertUser(UserAccount account) {
        try {
            userService.create(account.getUsername(), account.getPassword());
            return true;
        } catch (UserAlreadyExistsException e) {
            return false;
        }

    }

    private boolean isInternalUser(List<String> internalNames, String name) {
        for (String internalName : internalNames) {
            // Case-insensitive, so "Bob" counts as internal if the repository lists "bob". An
            // empty list always yields false.
            if (name.equalsIgnoreCase(internalName)) {
                return true;
            }
        }
        return false;
    }

    private static String extractName(String id) {
        // Removes every occurrence of ROOT followed by a slash, so an id of ROOT + "/jdoe" becomes
        // "jdoe".
        return id.replace(UserProfileService.ROOT + "/", "");
    }
}
