/*
 * One page of release overviews with its page number, both fixed at construction and read back
 * unchanged.
 */
package com.torrotro.xlrelease.views;

import java.util.List;

public class ReleaseOverviewSearchView {
    private final long page;
    private final List<ReleaseOverviewView> cis;

    public ReleaseOverviewSearchView(long page, List<ReleaseOverviewView> releases) {
        this.page = page;
        // Stores the caller's list itself, without a copy.
        this.cis = releases;
    }

    public long getPage() {
        return page;
    }

    public List<ReleaseOverviewView> getCis() {
        return cis;
    }
}
