package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Titles of live or archived releases for the views; null when the id is null or names no release.
 */
@Component
public class ReleaseTitleResolver {

    private final ReleaseRepository releaseRepository;

    private final ArchivingService archivingService;

    @Autowired
    public ReleaseTitleResolver(ReleaseRepository releaseRepository, ArchivingService archivingService) {
        this.releaseRepository = releaseRepository;
        this.archivingService = archivingService;
    }

    public String getReleaseTitle(String releaseId) {
        if (Ids.isNullId(releaseId)) {
            return null;
        }
        if (releaseRepository.exists(releaseId)) {
            return releaseRepository.getTitle(releaseId);
        }
        if (archivingService.exists(releaseId)) {
            return archivingService.getReleaseTitle(releaseId);
        }
        return null;
    }

    /** The title of the release holding the given phase or task. */
    public String getReleaseTitleFromChild(String childId) {
        if (Ids.isNullId(childId)) {
            return null;
        }
        try {
            return getReleaseTitle(Ids.releaseIdFrom(childId));
        } catch (IllegalArgumentException notInARelease) {
            return null;
        }
    }
}
