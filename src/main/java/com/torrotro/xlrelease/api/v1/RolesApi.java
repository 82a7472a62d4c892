/*
 * Declares the JAX-RS resource for global roles under /api/v1/roles, exchanging RoleView objects
 * as JSON. Roles are addressed by name in one path segment, while create and update also take a
 * list at the collection root.
 */
package com.torrotro.xlrelease.api.v1;

import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.v1.filters.RolePrincipalsFilters;
import com.torrotro.xlrelease.api.v1.views.RoleView;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

/**
 * The global roles: their principals and global permissions.
 */
@Path("/api/v1/roles")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface RolesApi extends ApiService {

    @Override
    default String serviceName() {
        return "rolesApi";
    }

    /**
     * Filter fields are filled from the request through RolePrincipalsFilters as a bean parameter;
     * paging defaults to page 0 with 100 results.
     */
    @GET
    List<RoleView> searchRoles(@BeanParam RolePrincipalsFilters filters,
                               @QueryParam("page") @DefaultValue("0") Integer page,
                               @QueryParam("resultsPerPage") @DefaultValue("100") Integer resultsPerPage);

    /**
     * {roleName} has no regex, so it matches exactly one segment and a name containing a slash
     * cannot be addressed.
     */
    @GET
    @Path("{roleName}")
    RoleView getRole(@PathParam("roleName") String roleName);

    @POST
    @Path("{roleName}")
    void create(@PathParam("roleName") String roleName, RoleView roleView);

    @POST
    void create(List<RoleView> roleViews);

    @PUT
    @Path("{roleName}")
    void update(@PathParam("roleName") String roleName, RoleView roleView);

    @PUT
    void update(List<RoleView> roleViews);

    @DELETE
    @Path("{roleName}")
    void delete(@PathParam("roleName") String roleName);

    /**
     * newName has no default, so an absent query parameter arrives as null.
     */
    @POST
    @Path("{roleName}/rename")
    void rename(@PathParam("roleName") String roleName, @QueryParam("newName") String newName);
}
