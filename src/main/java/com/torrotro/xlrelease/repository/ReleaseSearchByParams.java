package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.status.ReleaseStatus;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * What ReleaseRepository.search looks for. Criteria left null (or empty) do not filter: the folder
 * (with the page's depth), the statuses, the title, the root release of a chain of releases created
 * from tasks. The title matches exactly, or as a part of the title ignoring case with
 * partialTitleMatch.
 */
public record ReleaseSearchByParams(Page page, ByParent parent, ReleaseStatus[] statuses, String title, String rootReleaseId,
                                    boolean partialTitleMatch) {

    /** The folder to search in, down to the depth of the page; null for the root folder. */
    public static ByParent byParent(String folderId) {
        return new ByParent(Ids.isNullId(folderId) ? Ids.ROOT_FOLDER_ID : Ids.normalizeId(folderId));
    }

    /** The statuses asked for, without the null entries an oversized array may have. */
    public List<ReleaseStatus> statusList() {
        return statuses == null ? List.of() : Arrays.stream(statuses).filter(Objects::nonNull).toList();
    }

    public record ByParent(String folderId) {
    }
}
