package com.torrotro.xlrelease.domain.status;

public enum TaskStatus {
    PLANNED, PENDING, IN_PROGRESS, QUEUED, WAITING_FOR_INPUT, FAILING, FAILED, COMPLETED, COMPLETED_IN_ADVANCE,
    SKIPPED, SKIPPED_IN_ADVANCE, ABORTED, PRECONDITION_IN_PROGRESS, FAILURE_HANDLER_IN_PROGRESS,
    FACET_CHECK_IN_PROGRESS, ABORT_SCRIPT_IN_PROGRESS;

    public boolean isOneOf(TaskStatus... statuses) {
        for (TaskStatus status : statuses) {
            if (this == status) {
                return true;
            }
        }
        return false;
    }

    /** Completed, skipped or aborted, in advance or not. */
    public boolean isDone() {
        return isOneOf(COMPLETED, COMPLETED_IN_ADVANCE, SKIPPED, SKIPPED_IN_ADVANCE, ABORTED);
    }
}
