package com.torrotro.xlrelease.risk.domain.progress;

import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Task counts of each phase of a release: the key is the full phase id, the value is
 * {@code "<total tasks>;<done tasks>"}. Every task of the phase counts, task groups and the tasks in them; done
 * means completed, skipped or aborted, in advance or not.
 */
public class ReleaseProgress {

    private final Map<String, String> phasesProgress;

    public ReleaseProgress(Map<String, String> phasesProgress) {
        this.phasesProgress = Collections.unmodifiableMap(new LinkedHashMap<>(phasesProgress));
    }

    /** The progress of the phases of the given release, in phase order. */
    public static ReleaseProgress of(Release release) {
        Map<String, String> progress = new LinkedHashMap<>();
        List<Phase> phases = release.getPhases();
        if (phases != null) {
            for (Phase phase : phases) {
                List<Task> tasks = phase.getAllTasks();
                long done = tasks.stream().filter(task -> task.getStatus() != null && task.getStatus().isDone()).count();
                progress.put(phase.getId(), tasks.size() + ";" + done);
            }
        }
        return new ReleaseProgress(progress);
    }

    public Map<String, String> getPhasesProgress() {
        return phasesProgress;
    }
}
