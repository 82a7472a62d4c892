package com.torrotro.xlrelease.domain;

import com.torrotro.xlrelease.domain.status.FlagStatus;

import java.util.Date;

/**
 * What a dependency view shows of the release, phase or task a gate depends on. Phase and task
 * fields are null when the target is a release (or, for the task ones, a phase).
 */
public record DependencyTarget(
        String targetId,
        String releaseTitle,
        FlagStatus releaseFlagStatus,
        String releaseFlagComment,
        String phaseId,
        String resolvedPhaseTitle,
        String taskId,
        String resolvedTaskTitle,
        Date scheduledStartDate,
        Date dueDate,
        Date startDate,
        Date endDate) {
}
