package com.torrotro.xlrelease.service;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.Page;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.ReleaseSearchByParams;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.views.ReleaseTree;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The dependencies of gate tasks on releases, phases and tasks. A gate is active while it is not done, in a
 * release that is planned or running; a dependency target is given by its id (a variable is not a target until
 * it is resolved).
 */
@Service
public class DependencyService {

    private static final ReleaseStatus[] PLANNED_OR_ACTIVE = {ReleaseStatus.PLANNED, ReleaseStatus.IN_PROGRESS, ReleaseStatus.PAUSED,
            ReleaseStatus.FAILING, ReleaseStatus.FAILED};

    private final ReleaseRepository releaseRepository;

    private final ArchivingService archivingService;

    @Autowired
    public DependencyService(ReleaseRepository releaseRepository, ArchivingService archivingService) {
        this.releaseRepository = releaseRepository;
        this.archivingService = archivingService;
    }

    /** The active gates of other releases that depend on the release or on something in it. */
    public List<String> findActiveIncomingGateIds(String releaseId) {
        return plannedOrActiveReleases()
                .filter(release -> !release.getId().equals(releaseId))
                .flatMap(DependencyService::activeGates)
                .filter(gate -> gate.getDependencies().stream().anyMatch(dependency -> isInRelease(targetIdOf(dependency), releaseId)))
                .map(Task::getId)
                .toList();
    }

    /** The targets the active gates of the release depend on, each once. */
    public List<String> findActiveOutgoingTargetIds(String releaseId) {
        Release release = releaseRepository.findById(releaseId);
        if (release.isDefunct()) {
            return List.of();
        }
        return activeGates(release)
                .flatMap(gate -> gate.getDependencies().stream())
                .map(DependencyService::targetIdOf)
                .filter(targetId -> targetId != null && !VariableHelper.containsVariables(targetId))
                .distinct()
                .toList();
    }

    /** The planned or running releases a gate may depend on. */
    public List<Release> findAllDependencyCandidates(String gateId) {
        checkIsGate(gateId);
        return plannedOrActiveReleases().toList();
    }

    /** A release the gate may depend on, with its phases and tasks. */
    public Release getDependencyCandidate(String gateId, String releaseId) {
        checkIsGate(gateId);
        Release release = releaseRepository.findById(releaseId);
        if (release.isTemplate() || release.isDefunct()) {
            throw new NotFoundException("Release [%s] cannot be a dependency target", releaseId);
        }
        return release;
    }

    /**
     * The release, phase or task with the id and its status in lower case, live or archived.
     *
     * @throws NotFoundException when there is no such target
     */
    public IdAndStatus findDependencyTargetByTargetId(String targetId) {
        if (Ids.isNullId(targetId) || VariableHelper.containsVariables(targetId)) {
            throw new NotFoundException("Dependency target [%s] not found", targetId);
        }
        String releaseId;
        try {
            releaseId = Ids.releaseIdFrom(targetId);
        } catch (IllegalArgumentException notInARelease) {
            throw new NotFoundException("Dependency target [%s] not found", targetId);
        }
        Release release;
        if (releaseRepository.exists(releaseId)) {
            release = releaseRepository.findById(releaseId);
        } else if (archivingService.exists(releaseId)) {
            release = archivingService.getRelease(releaseId);
        } else {
            throw new NotFoundException("Dependency target [%s] not found", targetId);
        }
        if (release.getId().equals(targetId)) {
            return idAndStatus(targetId, release.getStatus());
        }
        Phase phase = Ids.isPhaseId(targetId) ? release.getPhase(targetId) : null;
        if (phase != null) {
            return idAndStatus(targetId, phase.getStatus());
        }
        Task task = Ids.isTaskId(targetId) ? release.getTask(targetId) : null;
        if (task != null) {
            return idAndStatus(targetId, task.getStatus());
        }
        throw new NotFoundException("Dependency target [%s] not found", targetId);
    }

    /**
     * The release and, below it, the releases its gates depend on (done or not), each with its own; a
     * release already on the path is shown without its dependencies, one that is gone with its id alone.
     */
    public ReleaseTree getReleaseTree(String releaseId) {
        return releaseTree(releaseId, new HashSet<>());
    }

    private ReleaseTree releaseTree(String releaseId, Set<String> path) {
        boolean archived = !releaseRepository.exists(releaseId);
        Release release = !archived ? releaseRepository.findById(releaseId)
                : archivingService.exists(releaseId) ? archivingService.getRelease(releaseId) : null;
        if (release == null) {
            return new ReleaseTree(releaseId, null, null, false, List.of());
        }
        List<ReleaseTree> dependencies = List.of();
        if (path.add(releaseId)) {
            dependencies = release.getAllTasks().stream()
                    .filter(task -> task instanceof GateTask)
                    .flatMap(gate -> ((GateTask) gate).getDependencies().stream())
                    .map(dependency -> dependency.hasValidArchiveTargetId() ? dependency.getArchivedTargetId() : targetIdOf(dependency))
                    .filter(targetId -> targetId != null && !VariableHelper.containsVariables(targetId))
                    .map(Ids::releaseIdFrom)
                    .filter(targetReleaseId -> !targetReleaseId.equals(releaseId))
                    .distinct()
                    .map(targetReleaseId -> releaseTree(targetReleaseId, path))
                    .toList();
            path.remove(releaseId);
        }
        return new ReleaseTree(releaseId, release.getTitle(), release.getStatus(), archived, dependencies);
    }

    private Stream<Release> plannedOrActiveReleases() {
        Page all = new Page(0, 1, Page.DEFAULT_DEPTH(), true);
        return releaseRepository.search(new ReleaseSearchByParams(all, null, PLANNED_OR_ACTIVE, null, null, false)).stream();
    }

    private void checkIsGate(String gateId) {
        Release release = releaseRepository.findById(Ids.releaseIdFrom(gateId));
        if (!(release.getTask(gateId) instanceof GateTask)) {
            throw new NotFoundException("Gate [%s] not found", gateId);
        }
    }

    private static Stream<GateTask> activeGates(Release release) {
        return release.getAllTasks().stream()
                .filter(task -> task instanceof GateTask)
                .map(task -> (GateTask) task)
                .filter(gate -> gate.getStatus() == null || !gate.getStatus().isDone());
    }

    private static String targetIdOf(Dependency dependency) {
        return dependency.getTarget() != null ? dependency.getTarget().getId() : dependency.getTargetId();
    }

    private static boolean isInRelease(String targetId, String releaseId) {
        return targetId != null && (targetId.equals(releaseId) || targetId.startsWith(releaseId + "/"));
    }

    private static IdAndStatus idAndStatus(String id, Enum<?> status) {
        return new IdAndStatus(id, status == null ? null : status.name().toLowerCase(Locale.ROOT));
    }
}
