package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.FlagStatus;

/**
 * A flag status with its comment.
 */
public class Flag {
    private FlagStatus status;
    private String comment;

    public Flag() {
    }

    public Flag(FlagStatus status, String comment) {
        this.status = status;
        this.comment = comment;
    }

    /** The worst flag of the release and of its tasks. */
    public static Flag toFlag(Release release) {
        return new Flag(release.getRealFlagStatus(), release.getFlagComment());
    }

    /** The release's own flag. */
    public static Flag toItemFlag(Release release) {
        return new Flag(release.getFlagStatus(), release.getFlagComment());
    }

    public FlagStatus getStatus() {
        return status;
    }

    public void setStatus(FlagStatus status) {
        this.status = status;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
