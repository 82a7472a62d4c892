/*
 * Declares the JAX-RS resource for user accounts under /api/v1/users, keyed by a username path
 * segment. Endpoints return a JAX-RS Response or a UserAccount, while a second set of overloads
 * without HTTP annotations takes and returns plain values for direct callers.
 */
package com.torrotro.xlrelease.api.v1;

import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.v1.forms.UserAccount;
import com.torrotro.xlrelease.views.ChangePasswordView;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The users: their accounts (profile and, for internal users, password). The methods without an
 * HTTP mapping are for scripts.
 */
@Path("/api/v1/users")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface UserApi extends ApiService {

    @Override
    default String serviceName() {
        return "userApi";
    }

    /**
     * {username} has no regex, so it matches exactly one path segment.
     */
    @POST
    @Path("{username}")
    Response createUser(@PathParam("username") String username, UserAccount userAccount);

    @PUT
    @Path("{username}")
    Response updateUser(@PathParam("username") String username, UserAccount userAccount);

    /**
     * Bulk update at the collection root, taking a JSON array of accounts; updateUsers is the
     * counterpart for direct callers.
     */
    @PUT
    Response updateUsersRest(Collection<UserAccount> userAccounts);

    @POST
    @Path("{username}/password")
    Response updatePassword(@PathParam("username") String username, ChangePasswordView changePasswordView);

    @DELETE
    @Path("{username}")
    Response deleteUserRest(@PathParam("username") String username);

    /**
     * Unlock is a PUT with no body on the user's unlock segment.
     */
    @PUT
    @Path("{username}/unlock")
    Response unlockUser(@PathParam("username") String username);

    /** Dates in the HTTP date format, e.g. "Tue, 02 Jan 2024 10:00:00 GMT"; page counts from 0, all results without resultsPerPage. */
    @GET
    List<UserAccount> findUsers(@QueryParam("email") String email,
                                @QueryParam("fullName") String fullName,
                                @QueryParam("loginAllowed") Boolean loginAllowed,
                                @QueryParam("external") Boolean external,
                                @QueryParam("lastActiveAfter") Date lastActiveAfter,
                                @QueryParam("lastActiveBefore") Date lastActiveBefore,
                                @QueryParam("page") Long page,
                                @QueryParam("resultsPerPage") Long resultsPerPage);

    @GET
    @Path("{username}")
    UserAccount getUser(@PathParam("username") String username);

    /**
     * From here on no method has an HTTP annotation, so none is exposed as an endpoint; they take
     * and return domain values instead of a Response.
     */
    UserAccount createUser(UserAccount userAccount);

    UserAccount updateUser(UserAccount userAccount);

    void updateUsers(Collection<UserAccount> userAccounts);

    /**
     * Takes the current and new password as strings instead of a ChangePasswordView body.
     */
    void updatePassword(String username, String currentPassword, String newPassword);

    void deleteUser(String username);
}
