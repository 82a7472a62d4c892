package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.repository.PhaseVersion;

/**
 * Raised inside a script to ask that phases of a release be restarted; the script service turns it
 * into a restart once the asking task is the only automated task running in that release.
 */
public class RestartPhasesException extends RuntimeException {
    private final String releaseId;
    private final String phaseId;
    private final String taskId;
    private final PhaseVersion phaseVersion;
    private final boolean resumeRelease;

    public RestartPhasesException(String releaseId, String phaseId, String taskId, PhaseVersion phaseVersion, boolean resumeRelease) {
        super(String.format("Restart of phase [%s] of release [%s] requested", phaseId, releaseId));
        this.releaseId = releaseId;
        this.phaseId = phaseId;
        this.taskId = taskId;
        this.phaseVersion = phaseVersion;
        this.resumeRelease = resumeRelease;
    }

    public String getReleaseId() {
        return releaseId;
    }

    public String getPhaseId() {
        return phaseId;
    }

    public String getTaskId() {
        return taskId;
    }

    public PhaseVersion getPhaseVersion() {
        return phaseVersion;
    }

    public boolean isResumeRelease() {
        return resumeRelease;
    }
}
