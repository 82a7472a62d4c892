package com.torrotro.xlrelease.api.v1;

import com.torrotro.xlrelease.api.ApiService;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

/**
 * The permissions of the server.
 */
@Path("/api/v1/permissions")
@Produces(MediaType.APPLICATION_JSON)
public interface PermissionsApi extends ApiService {

    @Override
    default String serviceName() {
        return "permissionsApi";
    }

    /** The names of the permissions that can be granted to global roles. */
    @GET
    @Path("global")
    List<String> getGlobalPermissions();
}
