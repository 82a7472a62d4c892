package com.torrotro.xlrelease.domain.status;

public enum ReleaseStatus {
    TEMPLATE, PLANNED, IN_PROGRESS, PAUSED, FAILING, FAILED, COMPLETED, ABORTED;

    /** The statuses of a release that runs. */
    public static final ReleaseStatus[] ACTIVE_STATUSES = {IN_PROGRESS, PAUSED, FAILING, FAILED};

    /** Any status after PLANNED. */
    public boolean hasBeenStarted() {
        return this != TEMPLATE && this != PLANNED;
    }

    public boolean isActive() {
        return isOneOf(ACTIVE_STATUSES);
    }

    /** Completed or aborted. */
    public boolean isFinal() {
        return this == COMPLETED || this == ABORTED;
    }

    public boolean isOneOf(ReleaseStatus... statuses) {
        for (ReleaseStatus status : statuses) {
            if (this == status) {
                return true;
            }
        }
        return false;
    }
}
