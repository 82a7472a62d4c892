package com.torrotro.xlrelease.search;

import com.torrotro.xlrelease.domain.status.ReleaseStatus;

import java.util.Map;

/**
 * How many releases a search finds, in all and by status.
 */
public class ReleaseCountResults {
    private final long total;
    private final Map<ReleaseStatus, Long> byStatus;

    public ReleaseCountResults(long total, Map<ReleaseStatus, Long> byStatus) {
        this.total = total;
        this.byStatus = byStatus;
    }

    public long getTotal() {
        return total;
    }

    public Map<ReleaseStatus, Long> getByStatus() {
        return byStatus;
    }
}
