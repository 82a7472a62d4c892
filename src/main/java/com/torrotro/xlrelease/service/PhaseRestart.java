package com.torrotro.xlrelease.service;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.PhaseCreatedEvent;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.utils.CiHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * Restarts a running release from a phase: the phases from that one up to the current one are
 * copied as their next versions (planned again, each copy's origin id naming the phase it was copied
 * from) and placed after the current phase; what the old versions had not finished is skipped. In
 * the copy of the first phase the tasks before the one to restart from are skipped in advance.
 * The release then goes on from there, or stays paused until it is resumed.
 */
@Component
public class PhaseRestart {
    private final ReleaseRepository releaseRepository;
    private final CiIdService ciIdService;
    private final ExecutionService executionService;
    private final XLReleaseEventBus eventBus;

    public PhaseRestart(ReleaseRepository releaseRepository, CiIdService ciIdService, ExecutionService executionService, XLReleaseEventBus eventBus) {
        this.releaseRepository = releaseRepository;
        this.ciIdService = ciIdService;
        this.executionService = executionService;
        this.eventBus = eventBus;
    }

    /** The restarted release, the ids of the phases copied and, in the same order, the ids of their copies. */
    public record RestartPhaseResult(Release release, List<String> phaseIdsToRestore, List<String> restoredPhaseIds) {
    }

    /**
     * @param phaseId      the phase to restart from; the version says which version of it is meant
     * @param taskId       the task of that phase to restart from (in any version of it); null for its first task
     * @param release      the release, when the caller has it already; otherwise it is read
     */
    public RestartPhaseResult restartPhases(String releaseId, String phaseId, String taskId, PhaseVersion phaseVersion, boolean resumeRelease, Release release) {
        Release target = release != null ? release : releaseRepository.findById(releaseId);
        Preconditions.checkArgument(target.getStatus() != null && target.getStatus().isActive(),
                "Phases of release '%s' can't be restarted because it is %s.", target.getTitle(), target.getStatus());

        Phase fromPhase = versionOf(target, phaseId, phaseVersion == null ? PhaseVersion.LATEST : phaseVersion);
        Preconditions.checkArgument(!fromPhase.isPlanned(), "Phase '%s' can't be restarted because it has not started yet.", fromPhase.getTitle());
        int fromTaskIndex = taskIndex(fromPhase, taskId);

        List<Phase> phases = target.getPhases();
        int fromIndex = phases.indexOf(fromPhase);
        int lastStartedIndex = lastStartedIndex(phases, fromIndex);
        List<Phase> toRestore = new ArrayList<>();
        for (int i = fromIndex; i <= lastStartedIndex; i++) {
            Phase phase = phases.get(i);
            if (phase == fromPhase || PhaseVersion.isPhaseVersion(phase, PhaseVersion.LATEST)) {
                toRestore.add(phase);
            }
        }

        List<String> phaseIdsToRestore = new ArrayList<>();
        List<String> restoredPhaseIds = new ArrayList<>();
        List<Phase> copies = new ArrayList<>();
        executionService.transition(target, () -> {
            for (Phase phase : toRestore) {
                phase.getAllTasks().stream()
                        .filter(task -> !task.getStatus().isDone())
                        .forEach(task -> executionService.finish(task, TaskStatus.SKIPPED));
                if (!phase.isDefunct()) {
                    phase.setStatus(PhaseStatus.SKIPPED);
                    phase.setEndDate(new Date());
                }
            }
            int position = lastStartedIndex + 1;
            for (Phase phase : toRestore) {
                Phase copy = CiCloneHelper.cloneCi(phase);
                copy.resetToPlanned();
                CiHelper.rewriteWithNewId(copy, ciIdService.getUniqueId(Type.valueOf(Phase.class), target.getId()));
                copy.setOriginId(phase.getId());
                copy.setRelease(target);
                target.addPhase(copy, position++);
                phaseIdsToRestore.add(phase.getId());
                restoredPhaseIds.add(copy.getId());
                copies.add(copy);
            }
            List<Task> firstTasks = copies.get(0).getTasks();
            for (int i = 0; i < fromTaskIndex; i++) {
                firstTasks.get(i).getAllTasks().forEach(task -> task.setStatus(TaskStatus.SKIPPED_IN_ADVANCE));
            }
            if (resumeRelease) {
                target.setStatus(ReleaseStatus.IN_PROGRESS);
                executionService.advance(target);
            } else {
                target.setStatus(ReleaseStatus.PAUSED);
            }
        });
        copies.forEach(copy -> eventBus.publish(new PhaseCreatedEvent(copy)));
        return new RestartPhaseResult(target, phaseIdsToRestore, restoredPhaseIds);
    }

    /**
     * The gates of the release that are not done and depend on a phase that was copied (or on
     * something in it) depend on its copy from now on.
     */
    public void updateGatesReferencingPhases(Release release, List<String> phaseIdsToRestore, List<String> restoredPhaseIds) {
        Release original = CiCloneHelper.cloneCi(release);
        boolean changed = false;
        for (Task task : release.getAllTasks()) {
            if (!(task instanceof GateTask gate) || !gate.isUpdatable()) {
                continue;
            }
            for (Dependency dependency : gate.getDependencies()) {
                String targetId = dependency.getTargetId();
                for (int i = 0; targetId != null && i < phaseIdsToRestore.size(); i++) {
                    String oldId = phaseIdsToRestore.get(i);
                    if (targetId.equals(oldId) || targetId.startsWith(oldId + "/")) {
                        String newTargetId = restoredPhaseIds.get(i) + targetId.substring(oldId.length());
                        dependency.setTargetId(newTargetId);
                        dependency.setTarget(Ids.isPhaseId(newTargetId) ? release.getPhase(newTargetId) : release.getTask(newTargetId));
                        changed = true;
                        break;
                    }
                }
            }
        }
        if (changed) {
            releaseRepository.update(original, release);
        }
    }

    private static int lastStartedIndex(List<Phase> phases, int fromIndex) {
        int lastStartedIndex = fromIndex;
        for (int i = fromIndex; i < phases.size(); i++) {
            if (!phases.get(i).isPlanned()) {
                lastStartedIndex = i;
            }
        }
        return lastStartedIndex;
    }

    private static Phase versionOf(Release release, String phaseId, PhaseVersion phaseVersion) {
        Phase phase = release.getPhase(phaseId);
        if (phase == null) {
            throw new NotFoundException("Phase [%s] not found in release [%s]", phaseId, release.getId());
        }
        if (phaseVersion == PhaseVersion.ALL) {
            return phase;
        }
        String line = firstVersionId(release, phase);
        Phase found = null;
        for (Phase candidate : release.getPhases()) {
            if (line.equals(firstVersionId(release, candidate))) {
                if (phaseVersion == PhaseVersion.ORIGINAL) {
                    return candidate;
                }
                found = candidate;
            }
        }
        return found;
    }

    private static String firstVersionId(Release release, Phase phase) {
        Phase current = phase;
        List<String> seen = new ArrayList<>();
        while (current.getOriginId() != null && !seen.contains(current.getOriginId())) {
            seen.add(current.getOriginId());
            Phase origin = release.getPhase(current.getOriginId());
            if (origin == null) {
                return current.getOriginId();
            }
            current = origin;
        }
        return current.getId();
    }

    /** The position in the phase of the task, found by its name (the same in every version of the phase). */
    private static int taskIndex(Phase phase, String taskId) {
        if (taskId == null) {
            return 0;
        }
        String name = Ids.getName(taskId);
        List<Task> tasks = phase.getTasks();
        for (int i = 0; i < tasks.size(); i++) {
            if (Objects.equals(Ids.getName(tasks.get(i).getId()), name)) {
                return i;
            }
        }
        throw new NotFoundException("Task [%s] not found in phase [%s]", taskId, phase.getId());
    }
}
