/*
 * Serves facets through FacetApi, limiting single fetches, creates, updates and deletes to
 * configuration facets. Each operation that touches a facet or a search container derives a
 * release id from its target or parent id and passes it to facetPermissions together with the
 * ordinary permission check as a callback. newFacet and getFacetTypes run no permission check.
 * Searches default to configuration facet types and reject any task reporting record type.
 */
package com.torrotro.xlrelease.api.v1.impl;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.api.v1.FacetApi;
import com.torrotro.xlrelease.api.v1.forms.FacetFilters;
import com.torrotro.xlrelease.domain.facet.ConfigurationFacet;
import com.torrotro.xlrelease.domain.facet.Facet;
import com.torrotro.xlrelease.domain.facet.TaskReportingRecord;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.FacetPermissionChecker;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.FacetService;

import io.micrometer.core.annotation.Timed;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class FacetApiImpl implements FacetApi {

    private final FacetService facetService;
    private final PermissionChecker permissions;
    private final FacetPermissionChecker facetPermissions;

    @Autowired
    public FacetApiImpl(FacetService facetService, PermissionChecker permissions,
                        FacetPermissionChecker facetPermissions) {
        this.facetService = facetService;
        this.permissions = permissions;
        this.facetPermissions = facetPermissions;
    }

    @Timed
    @Override
    public Facet getFacet(String facetId) {
        // The permission check comes before the type check, so a caller without view rights gets
        // the permission failure even for a non-configuration facet.
        Facet facet = facetService.get(facetId);
        facetPermissions.checkThatScriptTaskBelongsToReleaseOrOtherwise(Ids.releaseIdFrom(facet.getTargetId()),
                () -> permissions.checkView(Ids.releaseIdFrom(facet.getTargetId())));
        checkIsConfigurationFacet(facet, "Cannot fetch facet of this type (" + facet.getType() + ")");
        return facet;
    }

    @Timed
    @Override
    public Facet createFacet(ConfigurationFacet configurationFacet) {
        // Permission is checked against the target of the submitted facet.
        performConfigurationFacetPermissionChecks(configurationFacet);
        return facetService.create(configurationFacet);
    }

    @Timed
    @Override
    public Facet newFacet(String type) {
        // Builds an unsaved instance with an empty id from the type's descriptor; the type is
        // checked only after instantiation, and nothing is stored.
        Facet facet = Type.valueOf(type).getDescriptor().newInstance("");
        checkIsConfigurationFacet(facet, "You can only create Configuration type facets.");
        return facet;
    }

    @Timed
    @Override
    public Facet updateFacet(String facetId, ConfigurationFacet configurationFacet) {
        performConfigurationFacetPermissionChecks(configurationFacet);
        // Permission is checked against the body's target before the path id overwrites the body's
        // id, so the stored facet's own target is not consulted.
        configurationFacet.setId(facetId);
        return facetService.update(configurationFacet);
    }

    @Timed
    @Override
    public void deleteFacet(String facetId) {
        Facet facet = facetService.get(facetId);
        // Order is permission check, type check, then delete, so nothing is removed if either
        // check throws.
        performConfigurationFacetPermissionChecks(facet);
        checkIsConfigurationFacet(facet, "You can only remove Configuration facets");
        facetService.delete(facetId);
    }

    @Timed
    @Override
    public List<Facet> searchFacets(FacetFilters facetFilters) {
        // Filters are validated before the container id is read from them.
        facetFilters.validate();
        // The parent id wins when present; with parent null and target set, the target id is used
        // for the release permission check.
        String containerId = facetFilters.getParentId() != null ? facetFilters.getParentId() : facetFilters.getTargetId();
        facetPermissions.checkThatScriptTaskBelongsToReleaseOrOtherwise(Ids.releaseIdFrom(containerId),
                () -> permissions.checkView(Ids.releaseIdFrom(containerId)));
        // This may rewrite the filter's types, so it must run before the search uses them.
        checkFiltersOnlyContainSearchableTypes(facetFilters);

        return facetService.search(facetFilters);
    }

    @Timed
    @Override
    public List<Descriptor> getFacetTypes(String baseType) {
        return facetService.getFacetTypes(baseType);
    }

    private void performConfigurationFacetPermissionChecks(Facet facet) {
        String releaseId = Ids.releaseIdFrom(facet.getTargetId());
        // Facet writes fall back to the edit-task-configuration-facet permission rather than the
        // view permission used for reads.
        facetPermissions.checkThatScriptTaskBelongsToReleaseOrOtherwise(releaseId,
                () -> permissions.checkEditTaskConfigurationFacet(releaseId));
    }

    private void checkIsConfigurationFacet(final Facet facet, final String exceptionMsg) {
        // instanceOf also accepts subtypes of ConfigurationFacet, not only the exact type.
        if (!facet.getType().instanceOf(Type.valueOf(ConfigurationFacet.class))) {
            throw new IllegalArgumentException(exceptionMsg);
        }
    }


    private void checkFiltersOnlyContainSearchableTypes(FacetFilters facetFilters) {
        // A null or empty type list is replaced with ConfigurationFacet alone, so a search without
        // types never returns other facet kinds.
        if (facetFilters.getTypes() == null || facetFilters.getTypes().isEmpty()) {
            facetFilters.setTypes(Lists.newArrayList(Type.valueOf(ConfigurationFacet.class)));
        } else if (facetFilters.getTypes().stream().anyMatch(facetType -> facetType.instanceOf(Type.valueOf(TaskReportingRecord.class)))) {
            throw new IllegalArgumentException("Facet filters contain type not searchable by this API");
        }
    }
}
