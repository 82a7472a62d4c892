package com.torrotro.xlrelease.domain.status;

public enum PhaseStatus {
    PLANNED, IN_PROGRESS, FAILING, FAILED, COMPLETED, SKIPPED, ABORTED;

    public boolean isOneOf(PhaseStatus... statuses) {
        for (PhaseStatus status : statuses) {
            if (this == status) {
                return true;
            }
        }
        return false;
    }
}
