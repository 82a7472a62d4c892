package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;

import java.util.List;

/**
 * A release with its phases and their tasks (nested ones included), to choose a gate dependency target.
 */
public class ReleaseView extends PlanItemView {
    private final List<PhaseView> phases;

    public ReleaseView(Release release) {
        super(release);
        this.phases = release.getPhases().stream().map(PhaseView::new).toList();
    }

    public List<PhaseView> getPhases() {
        return phases;
    }

    public static class PhaseView extends PlanItemView {
        private final List<PlanItemView> tasks;

        public PhaseView(Phase phase) {
            super(phase);
            this.tasks = phase.getAllTasks().stream().map(PlanItemView::new).toList();
        }

        public List<PlanItemView> getTasks() {
            return tasks;
        }
    }
}
