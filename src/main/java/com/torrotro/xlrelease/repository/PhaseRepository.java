package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;

/**
 * The phases, which live in the documents of their releases. The services change the release in
 * memory; the writing methods store it as it is, after making sure it holds the phase as said.
 * Methods that read one phase throw {@link com.torrotro.deployit.exception.NotFoundException} when
 * there is none with the id.
 */
public interface PhaseRepository {

    Phase findById(String phaseId);

    /** As findById: the repository runs no decorators. */
    Phase findByIdWithoutDecorators(String phaseId);

    String getTitle(String phaseId);

    /** Stores the new phase, which the release holds already or is added to at the end. */
    Phase create(Release release, Phase phase);

    Phase update(Release release, Phase original, Phase updated);

    /** Stores the order of the phases that the release has in memory. */
    Phase move(Release release, Phase movedPhase);

    void delete(Release release, Phase phase);
}
