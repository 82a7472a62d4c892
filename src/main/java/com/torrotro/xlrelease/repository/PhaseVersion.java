package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;

import java.util.HashSet;
import java.util.Set;

/**
 * Which copies of a phase to address. Restarting a phase adds a copy of it to the release whose
 * origin id names the phase it was copied from, so a phase restarted several times has several
 * versions.
 */
public enum PhaseVersion {
    /** Every version. */
    ALL,
    /** The last version of each phase: the phase itself when it was never restarted. */
    LATEST,
    /** The phases as planned, without the copies made by restarts. */
    ORIGINAL;

    public static boolean isPhaseVersion(Phase phase, PhaseVersion version) {
        return switch (version) {
            case ALL -> true;
            case ORIGINAL -> phase.getOriginId() == null;
            case LATEST -> isLatest(phase);
        };
    }

    private static boolean isLatest(Phase phase) {
        Release release = phase.getRelease();
        if (release == null) {
            return true;
        }
        String line = firstVersionId(phase, release);
        Phase latest = null;
        for (Phase candidate : release.getPhases()) {
            if (line.equals(firstVersionId(candidate, release))) {
                latest = candidate;
            }
        }
        return latest == null || latest.equals(phase);
    }

    /** The id of the phase the phase was first copied from, following the origins through the release. */
    private static String firstVersionId(Phase phase, Release release) {
        Set<String> seen = new HashSet<>();
        Phase current = phase;
        while (current.getOriginId() != null && seen.add(current.getOriginId())) {
            Phase origin = release.getPhase(current.getOriginId());
            if (origin == null) {
                return current.getOriginId();
            }
            current = origin;
        }
        return current.getId() != null ? current.getId() : String.valueOf(System.identityHashCode(current));
    }
}
