/*
 * Tests SqlPhaseRepository on a stored fixture release. Each change is made first on the in-memory
 * release returned with a phase, then passed to the repository. The phase order is checked through
 * SqlReleaseRepository after each step. A second test, with no database, checks how PhaseVersion
 * classifies a chain of restarted phases linked by their origin ids.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.repository.sql.SqlPhaseRepository;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SqlPhaseRepositoryTest {
    private static final String PHASE1 = ReleaseFixture.ID + "/Phase1";
    private static final String PHASE2 = ReleaseFixture.ID + "/Phase2";

    private final ReleaseDatabase database = new ReleaseDatabase();
    private final SqlPhaseRepository repository = new SqlPhaseRepository(database.documents);
    /**
     * Used only to read the stored phase order back for the assertions.
     */
    private final SqlReleaseRepository releases = new SqlReleaseRepository(database.jdbcTemplate, database.documents);

    @Test
    void phasesAreCreatedUpdatedMovedAndDeletedInTheirRelease() {
        database.storeFixture(ReleaseFixture.ID);
        assertEquals("Build", repository.getTitle(PHASE1));
        assertThrows(NotFoundException.class, () -> repository.findById(ReleaseFixture.ID + "/Phase9"));

        // The phase comes with its release, and that same release object is edited and passed to
        // every later repository call.
        Phase build = repository.findByIdWithoutDecorators(PHASE1);
        Release release = build.getRelease();
        Phase test = ReleaseFixture.create(Phase.class, ReleaseFixture.ID + "/Phase3");
        test.setTitle("Test");
        // The new phase is inserted at index 1 in memory first, so after create the stored order
        // is Build, Test, Deploy.
        release.addPhase(test, 1);
        repository.create(release, test);
        assertEquals(List.of("Build", "Test", "Deploy"), titles());

        // The update gets the release, the phase as currently held and a separate object with the
        // same id carrying the new title.
        Phase updated = ReleaseFixture.create(Phase.class, PHASE2);
        updated.setTitle("Ship");
        repository.update(release, release.getPhase(PHASE2), updated);
        assertEquals("Ship", repository.getTitle(PHASE2));

        // movePhase(2, 0) takes Ship from index 2 to the front: [Build, Test, Ship] becomes [Ship,
        // Build, Test].
        Phase moved = release.movePhase(2, 0);
        repository.move(release, moved);
        assertEquals(List.of("Ship", "Build", "Test"), titles());

        repository.delete(release, release.getPhase(PHASE1));
        assertEquals(List.of("Ship", "Test"), titles());
    }

    @Test
    void phaseVersionsFollowTheOriginsOfRestartedPhases() {
        // Builds the chain Phase1 (FAILED) <- Phase3 <- Phase4 through origin ids, at positions 0
        // to 2, which pushes Phase2 to index 3.
        Release release = ReleaseFixture.release();
        Phase original = release.getPhase(0);
        original.setStatus(PhaseStatus.FAILED);
        Phase restart = ReleaseFixture.create(Phase.class, ReleaseFixture.ID + "/Phase3");
        restart.setOriginId(original.getId());
        release.addPhase(restart, 1);
        Phase secondRestart = ReleaseFixture.create(Phase.class, ReleaseFixture.ID + "/Phase4");
        secondRestart.setOriginId(restart.getId());
        release.addPhase(secondRestart, 2);

        // ALL matches a restart; ORIGINAL matches the phase with no origin but not a restart;
        // LATEST matches the end of the chain and the unrestarted Phase2, but not the middle
        // restart.
        assertTrue(PhaseVersion.isPhaseVersion(restart, PhaseVersion.ALL));
        assertTrue(PhaseVersion.isPhaseVersion(original, PhaseVersion.ORIGINAL));
        assertFalse(PhaseVersion.isPhaseVersion(restart, PhaseVersion.ORIGINAL));
        assertFalse(PhaseVersion.isPhaseVersion(restart, PhaseVersion.LATEST));
        assertTrue(PhaseVersion.isPhaseVersion(secondRestart, PhaseVersion.LATEST));
        assertTrue(PhaseVersion.isPhaseVersion(release.getPhase(3), PhaseVersion.LATEST));
    }

    private List<String> titles() {
        return releases.getPhases(ReleaseFixture.ID).stream().map(Phase::getTitle).toList();
    }
}
