/*
 * Persists phases as part of their release document. Each write changes the given Release in
 * memory and then saves the whole release through documents.update. Reads load the release named
 * by the phase id and pick the phase out of it.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.PhaseRepository;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
@IsTransactional
public class SqlPhaseRepository implements PhaseRepository {
    private final ReleaseDocuments documents;

    public SqlPhaseRepository(ReleaseDocuments documents) {
        this.documents = documents;
    }

    @Override
    public Phase findById(String phaseId) {
        // The whole release is loaded to return one phase. If the release has no such phase,
        // not-found is raised.
        Phase phase = documents.read(Ids.releaseIdFrom(phaseId)).getPhase(phaseId);
        if (phase == null) {
            throw ReleaseDocuments.notFound(phaseId);
        }
        return phase;
    }

    @Override
    public Phase findByIdWithoutDecorators(String phaseId) {
        // Behaves exactly like findById, with no separate step for decorators.
        return findById(phaseId);
    }

    @Override
    public String getTitle(String phaseId) {
        return findById(phaseId).getTitle();
    }

    @Override
    public Phase create(Release release, Phase phase) {
        // The phase is appended at the end unless an equal phase is already in the list.
        if (!release.getPhases().contains(phase)) {
            release.addPhase(phase, release.getPhases().size());
        }
        phase.setRelease(release);
        documents.update(release);
        return phase;
    }

    @Override
    public Phase update(Release release, Phase original, Phase updated) {
        List<Phase> phases = release.getPhases();
        // The slot is found by looking up updated itself, so updated must equal a phase already in
        // the list. Otherwise not-found is raised and nothing is saved.
        int index = phases.indexOf(updated);
        if (index < 0) {
            throw ReleaseDocuments.notFound(updated.getId());
        }
        phases.set(index, updated);
        updated.setRelease(release);
        documents.update(release);
        return updated;
    }

    @Override
    public Phase move(Release release, Phase movedPhase) {
        // The caller must already have reordered the phases in the release, because this method
        // only saves it.
        documents.update(release);
        return movedPhase;
    }

    @Override
    public void delete(Release release, Phase phase) {
        // The phase is removed in memory before the save, so the deletion is part of the stored
        // document.
        release.deletePhase(phase);
        documents.update(release);
    }
}
