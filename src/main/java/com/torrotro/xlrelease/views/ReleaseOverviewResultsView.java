/*
 * Holds one page of release overviews: the page number and the given list, read back under the
 * name cis.
 */
package com.torrotro.xlrelease.views;

import java.util.List;

public class ReleaseOverviewResultsView {
    private long page;
    private List<ReleaseOverview> cis;

    public ReleaseOverviewResultsView(long page, List<ReleaseOverview> releases) {
        this.page = page;
        this.cis = releases;
    }

    public long getPage() {
        return page;
    }

    public List<ReleaseOverview> getCis() {
        return cis;
    }
}
