/*
 * Pairs a page number with the releases found on that page; the constructor keeps the list as
 * given, and the getter returns that same list rather than a copy.
 */
package com.torrotro.xlrelease.search;

import com.torrotro.xlrelease.domain.Release;

import java.util.List;

/**
 * One page of found releases or templates.
 */
public class ReleaseSearchResult {
    private final long page;
    private final List<Release> releases;

    public ReleaseSearchResult(long page, List<Release> releases) {
        this.page = page;
        this.releases = releases;
    }

    public long getPage() {
        return page;
    }

    public List<Release> getReleases() {
        return releases;
    }
}
