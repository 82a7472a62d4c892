package com.torrotro.xlrelease.search;

/**
 * A page of the live releases and a page of the archived releases a search found.
 */
public class ReleaseFullSearchResult {
    private final ReleaseSearchResult live;
    private final ReleaseSearchResult archived;

    public ReleaseFullSearchResult(ReleaseSearchResult live, ReleaseSearchResult archived) {
        this.live = live;
        this.archived = archived;
    }

    public ReleaseSearchResult getLive() {
        return live;
    }

    public ReleaseSearchResult getArchived() {
        return archived;
    }
}
