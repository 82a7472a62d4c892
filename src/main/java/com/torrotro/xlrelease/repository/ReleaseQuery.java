package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.api.v1.forms.ReleaseOrderMode;
import com.torrotro.xlrelease.domain.ReleaseKind;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * What ReleaseRepository.findBasicData looks for; null (or empty) criteria do not filter. The
 * folder takes in depth levels (1: the folder's own releases); the title matches a part of the
 * title ignoring case; the tags must all be on the release, ignoring case; the time frame keeps the
 * releases not ended before from and not started after to (those not started yet: when to is not
 * past).
 */
public record ReleaseQuery(String folderId, int depth, Collection<ReleaseStatus> statuses, ReleaseKind kind, String title, List<String> tags,
                           Date from, Date to, ReleaseOrderMode orderBy) {
}
