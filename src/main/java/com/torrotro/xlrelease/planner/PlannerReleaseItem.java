package com.torrotro.xlrelease.planner;

import com.torrotro.xlrelease.domain.ParallelGroup;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * A node of the planner tree: a release, phase, task group or task with its children. The children of a
 * parallel group run side by side, those of every other item one after the other. {@link Planner} fills in the
 * planned start and end.
 */
public class PlannerReleaseItem {

    private final PlanItem item;

    private final List<PlannerReleaseItem> children;

    private final boolean parallel;

    private DateTime plannedStart;

    private DateTime plannedEnd;

    PlannerReleaseItem(PlanItem item, List<PlannerReleaseItem> children, boolean parallel) {
        this.item = item;
        this.children = children;
        this.parallel = parallel;
    }

    /** The release with its phases, and each phase with its tasks and groups, as planner items. */
    public static PlannerReleaseItem transform(Release release) {
        List<PlannerReleaseItem> phases = new ArrayList<>();
        if (release.getPhases() != null) {
            for (Phase phase : release.getPhases()) {
                phases.add(new PlannerReleaseItem(phase, transformTasks(phase.getTasks()), false));
            }
        }
        return new PlannerReleaseItem(release, phases, false);
    }

    private static List<PlannerReleaseItem> transformTasks(List<Task> tasks) {
        List<PlannerReleaseItem> items = new ArrayList<>();
        if (tasks != null) {
            for (Task task : tasks) {
                if (task instanceof TaskGroup group) {
                    items.add(new PlannerReleaseItem(task, transformTasks(group.getTasks()), task instanceof ParallelGroup));
                } else {
                    items.add(new PlannerReleaseItem(task, Collections.emptyList(), false));
                }
            }
        }
        return items;
    }

    public PlanItem getItem() {
        return item;
    }

    public List<PlannerReleaseItem> getChildren() {
        return children;
    }

    public boolean isParallel() {
        return parallel;
    }

    public DateTime getPlannedStart() {
        return plannedStart;
    }

    public DateTime getPlannedEnd() {
        return plannedEnd;
    }

    void setPlan(DateTime plannedStart, DateTime plannedEnd) {
        this.plannedStart = plannedStart;
        this.plannedEnd = plannedEnd;
    }

    /** The planned time from start to end; zero while the item is not planned. */
    public Duration getDuration() {
        if (plannedStart == null || plannedEnd == null) {
            return Duration.ZERO;
        }
        return new Duration(plannedStart, plannedEnd);
    }
}
