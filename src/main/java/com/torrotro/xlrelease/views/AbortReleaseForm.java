/*
 * Mutable form holding a list of release ids and one abort comment; callers fill it through the
 * setters and read it back through the getters, with no validation.
 */
package com.torrotro.xlrelease.views;

import java.util.List;

public class AbortReleaseForm {

    private List<String> releasesIds;

    private String abortComment;

    public List<String> getReleasesIds() {
        return releasesIds;
    }

    public void setReleasesIds(final List<String> releasesIds) {
        this.releasesIds = releasesIds;
    }

    public String getAbortComment() {
        return abortComment;
    }

    public void setAbortComment(final String abortComment) {
        this.abortComment = abortComment;
    }
}
