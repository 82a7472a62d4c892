package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.status.PhaseStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * A phase of a release: an ordered list of tasks.
 */
@Metadata(description = "A phase of a release: an ordered list of tasks.")
public class Phase extends PlanItem implements TaskContainer {
    @Property(asContainment = true)
    private Release release;
    @Property(asContainment = true)
    private List<Task> tasks = new ArrayList<>();
    @Property(defaultValue = "PLANNED")
    private PhaseStatus status = PhaseStatus.PLANNED;
    @Property
    private String color;
    /** The id of the phase this one was restarted from; null for an original phase. */
    @Property(hidden = true)
    private String originId;

    public Release getRelease() {
        return release;
    }

    public void setRelease(Release release) {
        this.release = release;
    }

    @Override
    public List<Task> getTasks() {
        return tasks;
    }

    public Task getTask(int index) {
        return tasks.get(index);
    }

    @Override
    public void addTask(Task task, int position) {
        tasks.add(position, task);
        task.setContainer(this);
    }

    /** The tasks of the phase, each followed by the tasks nested in it. */
    @Override
    public List<Task> getAllTasks() {
        List<Task> allTasks = new ArrayList<>();
        if (tasks != null) {
            for (Task task : tasks) {
                if (task != null) {
                    allTasks.addAll(task.getAllTasks());
                }
            }
        }
        return allTasks;
    }

    /** The first task of the phase that is active, or null. */
    public Task getCurrentTask() {
        return tasks.stream().filter(Task::isActive).findFirst().orElse(null);
    }

    public boolean hasCurrentTask() {
        return getCurrentTask() != null;
    }

    public PhaseStatus getStatus() {
        return status;
    }

    public void setStatus(PhaseStatus status) {
        this.status = status;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getOriginId() {
        return originId;
    }

    public void setOriginId(String originId) {
        this.originId = originId;
    }

    public boolean isPlanned() {
        return status == PhaseStatus.PLANNED;
    }

    /** In progress, failing or failed. */
    @Override
    public boolean isActive() {
        return status != null && status.isOneOf(PhaseStatus.IN_PROGRESS, PhaseStatus.FAILING, PhaseStatus.FAILED);
    }

    /** Done with: completed, skipped or aborted. */
    public boolean isDefunct() {
        return status != null && status.isOneOf(PhaseStatus.COMPLETED, PhaseStatus.SKIPPED, PhaseStatus.ABORTED);
    }

    @Override
    public boolean isUpdatable() {
        return !isDefunct();
    }

    /** Clears the execution state of the phase and of all its tasks, as for a copy that has not run. */
    public void resetToPlanned() {
        status = PhaseStatus.PLANNED;
        startDate = null;
        endDate = null;
        overdueNotified = false;
        getAllTasks().forEach(Task::resetToPlanned);
    }

    /** Phases with an id are the same phase when their ids are; a phase without an id is only itself. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return other instanceof Phase phase && id != null && id.equals(phase.id);
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
