package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseKind;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.exception.LogFriendlyNotFoundException;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.Page;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.ReleaseSearchByParams;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.torrotro.xlrelease.repository.ReleaseSearchByParams.byParent;

/**
 * Release and template searches behind the UI and the public API.
 */
@Service
public class ReleaseSearchService {

    private static final long DEFAULT_NUMBER_OF_RELEASES_PER_PAGE = 100;

    private static final ReleaseStatus[] RELEASE_STATUSES = Arrays.stream(ReleaseStatus.values())
            .filter(status -> status != ReleaseStatus.TEMPLATE)
            .toArray(ReleaseStatus[]::new);

    private final ReleaseRepository releaseRepository;

    @Autowired
    public ReleaseSearchService(ReleaseRepository releaseRepository) {
        this.releaseRepository = releaseRepository;
    }

    public long DEFAULT_NUMBER_OF_RELEASES_PER_PAGE() {
        return DEFAULT_NUMBER_OF_RELEASES_PER_PAGE;
    }

    /**
     * The releases (not templates) of the given kind whose title contains the text, ignoring case, in the
     * folders down to the given depth below the root; offset and limit select a slice of the results.
     */
    public List<Release> searchReleasesByTitle(String title, ReleaseKind kind, long offset, long limit, int depth) {
        Page page = new Page(0, Math.max(1, limit), depth, true);
        List<Release> found = releaseRepository.search(new ReleaseSearchByParams(page, byParent(Ids.ROOT_FOLDER_ID), RELEASE_STATUSES, title, null, true));
        return found.stream()
                .filter(release -> kind == null || kind == release.getKind())
                .skip(Math.max(0, offset))
                .limit(Math.max(0, limit))
                .toList();
    }

    /** Whether a live release or template has this name, the last segment of its id. */
    public boolean existsByName(String releaseName) {
        if (Ids.isNullId(releaseName)) {
            return false;
        }
        try {
            releaseRepository.getFullId(releaseName);
            return true;
        } catch (LogFriendlyNotFoundException e) {
            return false;
        }
    }
}
