/*
 * Serves the phase API: getting, updating, deleting, copying and adding phases, adding tasks, and
 * searching phases inside a release. Each phase or container id is turned into its release id with
 * Ids.releaseIdFrom, and permissions are checked on that release. Changes go through
 * ReleaseActorService, while reads use PhaseService or ReleaseService. Where the actor call is
 * wrapped, an IllegalArgumentException is rethrown as Checks.IncorrectArgumentException.
 */
package com.torrotro.xlrelease.api.v1.impl;

import com.google.common.base.Strings;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.v1.PhaseApi;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.PermissionContext;
import com.torrotro.xlrelease.service.PhaseService;
import com.torrotro.xlrelease.service.ReleaseService;

import io.micrometer.core.annotation.Timed;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class PhaseApiImpl implements PhaseApi {

    private static final Logger logger = LoggerFactory.getLogger(PhaseApiImpl.class);

    private final PermissionChecker permissions;
    private final PhaseService phaseService;
    private final ReleaseService releaseService;
    private final ReleaseActorService releaseActorService;

    @Autowired
    public PhaseApiImpl(PermissionChecker permissions, PhaseService phaseService, ReleaseService releaseService, ReleaseActorService releaseActorService) {
        this.permissions = permissions;
        this.phaseService = phaseService;
        this.releaseService = releaseService;
        this.releaseActorService = releaseActorService;
    }

    @Override
    @Timed
    public Phase getPhase(String phaseId) {
        // Rights on a phase are the rights on its release, found from the phase id.
        permissions.checkView(Ids.releaseIdFrom(phaseId));
        return phaseService.findById(phaseId);
    }

    @Override
    @Timed
    public Phase updatePhase(String phaseId, Phase phase) {
        permissions.checkEdit(Ids.releaseIdFrom(phaseId));
        return releaseActorService.updatePhase(phaseId, phase);
    }


    @Override
    @Timed
    public Phase updatePhase(Phase phase) {
        return updatePhase(phase.getId(), phase);
    }

    @Override
    @Timed
    public Task addTask(String containerId, Task task, Integer position) {
        String releaseId = Ids.releaseIdFrom(containerId);
        // One PermissionContext runs every check, in order: view, edit and edit-task always.
        PermissionContext pc = permissions.context();
        pc.checkView(releaseId);
        pc.checkEdit(releaseId);
        pc.checkEditTask(releaseId);
        // Extra checks depend on the task's content: locking, a precondition, or any failure
        // handler, enabled failure handling, or recovery operation.
        if (task.isLocked()) {
            pc.checkLockTaskPermission(releaseId);
        }
        if (task.getPrecondition() != null) {
            pc.checkEditPreconditionPermission(releaseId);
        }
        if (task.getFailureHandler() != null || task.isTaskFailureHandlerEnabled() || task.getTaskRecoverOp() != null) {
            pc.checkEditFailureHandlerPermission(releaseId);
        }
        // Only IllegalArgumentException is caught here, and it is logged before being rethrown as
        // an argument error.
        try {
            return releaseActorService.createTask(containerId, task, position);
        } catch (IllegalArgumentException e) {
            logger.error("Could not add a task to a phase", e);
            throw new Checks.IncorrectArgumentException(e.getMessage());
        }
    }

    @Override
    @Timed
    public List<Phase> searchPhasesByTitle(String phaseTitle, String releaseId) {
        // Both parameters must be non-null and non-empty. The release is then loaded and
        // view-checked before its phases are matched by title.
        Checks.checkArgument(!Strings.isNullOrEmpty(phaseTitle), "Query parameter phaseTitle must be provided");
        Checks.checkArgument(!Strings.isNullOrEmpty(releaseId), "Query parameter releaseId must be provided");

        Release release = releaseService.findById(releaseId);
        permissions.checkView(release);
        return release.getPhasesByTitle(phaseTitle);
    }

    @Override
    @Timed
    public List<Phase> searchPhases(String phaseTitle, String releaseId, PhaseVersion phaseVersion) {
        // Only releaseId is required, and phaseTitle is passed through as given.
        Checks.checkArgument(!Strings.isNullOrEmpty(releaseId), "Query parameter releaseId must be provided");

        Release release = releaseService.findById(releaseId);
        permissions.checkView(release);
        List<Phase> filteredPhases = release.getPhasesContainingInTitle(phaseTitle);
        // The title matches are narrowed by phase version, and a null version keeps all of them.
        filteredPhases = filterPhasesForPhaseVersion(filteredPhases, phaseVersion);
        return filteredPhases;
    }

    @Override
    @Timed
    public Phase addPhase(String releaseId, Phase phase, Integer position) {
        PermissionContext pc = permissions.context();
        pc.checkView(releaseId);
        pc.checkEdit(releaseId);

        // The exception translation matches addTask, but nothing is logged here.
        try {
            return releaseActorService.addPhase(releaseId, phase, position);
        } catch (IllegalArgumentException e) {
            throw new Checks.IncorrectArgumentException(e.getMessage());
        }
    }

    @Override
    @Timed
    public Phase copyPhase(String phaseIdToCopy, int targetPosition) {
        String releaseId = Ids.releaseIdFrom(phaseIdToCopy);
        // Copying uses its own release-level check instead of separate view and edit checks.
        permissions.copyPhase(releaseId);
        try {
            return releaseActorService.copyPhase(releaseId, phaseIdToCopy, targetPosition);
        } catch (IllegalArgumentException e) {
            throw new Checks.IncorrectArgumentException(e.getMessage());
        }
    }

    @Override
    @Timed
    public Phase addPhase(String releaseId, Phase phase) {
        // A null position is passed on to ReleaseActorService.
        return addPhase(releaseId, phase, null);
    }

    @Override
    @Timed
    public Phase newPhase() {
        // The default title is "New Phase".
        return newPhase("New Phase");
    }

    @Override
    @Timed
    public Phase newPhase(String title) {
        // Only builds an in-memory Phase; it is neither saved nor permission-checked.
        Phase phase = new Phase();
        phase.setTitle(title);
        return phase;
    }

    @Override
    @Timed
    public void deletePhase(String phaseId) {
        // Deletion needs edit rights on the release that owns the phase.
        permissions.checkEdit(Ids.releaseIdFrom(phaseId));
        releaseActorService.deletePhase(phaseId);
    }

    private List<Phase> filterPhasesForPhaseVersion(List<Phase> phases, final PhaseVersion phaseVersion) {
        // A null version or ALL returns the same list object. Any other version builds a new list
        // of the phases that PhaseVersion.isPhaseVersion accepts.
        if (phaseVersion == null || phaseVersion == PhaseVersion.ALL) {
            return phases;
        }
        return phases.stream()
                .filter(phase -> PhaseVersion.isPhaseVersion(phase, phaseVersion))
                .collect(Collectors.toList());
    }
}
