package com.torrotro.xlrelease.api.v1.forms;

/**
 * The body of the public abort call: why the release is aborted.
 */
public class AbortRelease {
    private String abortComment;

    public String getAbortComment() {
        return abortComment;
    }

    public void setAbortComment(String abortComment) {
        this.abortComment = abortComment;
    }
}
