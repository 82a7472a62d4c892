/*
 * Declares the JSON REST and script API for task facets under /api/v1/facets, which scripts reach
 * as 'facetApi'. newFacet has no HTTP annotation and serves scripts only.
 */
package com.torrotro.xlrelease.api.v1;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.v1.forms.FacetFilters;
import com.torrotro.xlrelease.domain.facet.ConfigurationFacet;
import com.torrotro.xlrelease.domain.facet.Facet;
import com.torrotro.xlrelease.param.IdParam;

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

import java.util.List;

/**
 * The public API of the facets of tasks; facet ids lie below the id of their task.
 */
@Path("/api/v1/facets")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface FacetApi extends ApiService {

    /**
     * Since '.*' spans slashes, a whole facet id below its task's id matches. Nothing after the
     * last 'Facet' may hold '/' or '-'.
     */
    String FACET = "{facetId:.*Facet[^/-]*}";

    @Override
    default String serviceName() {
        return "facetApi";
    }

    @GET
    @Path(FACET)
    Facet getFacet(@PathParam("facetId") @IdParam String facetId);

    @POST
    Facet createFacet(ConfigurationFacet configurationFacet);

    /** An unsaved facet of the type, for scripts. */
    Facet newFacet(String type);

    @PUT
    @Path(FACET)
    Facet updateFacet(@PathParam("facetId") @IdParam String facetId, ConfigurationFacet configurationFacet);

    @DELETE
    @Path(FACET)
    void deleteFacet(@PathParam("facetId") @IdParam String facetId);

    /**
     * 'search' and 'types' contain no 'Facet', so the FACET template never captures them.
     */
    @POST
    @Path("search")
    List<Facet> searchFacets(FacetFilters facetFilters);

    @GET
    @Path("types")
    List<Descriptor> getFacetTypes(@QueryParam("baseType") String baseType);
}
