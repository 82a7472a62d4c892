package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.facet.Facet;

import java.util.List;

/**
 * The facets of tasks (configuration facets and reporting records), kept apart from the releases.
 */
public interface FacetRepository {

    /** @throws com.torrotro.deployit.exception.NotFoundException when there is no facet with the id */
    Facet findById(String facetId);

    Facet create(Facet facet);

    Facet update(Facet facet);

    void delete(String facetId);

    /** The facets of the target, or of every task below the parent when the target is null. */
    List<Facet> find(String parentId, String targetId);
}
