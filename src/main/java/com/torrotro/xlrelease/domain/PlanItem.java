/*
 * Abstract base for release, phase and task nodes that keeps their shared fields and leaves the
 * task walk, the active test and the updatable test to subclasses. The collection setters copy
 * their argument and turn null into an empty collection. isOverdue combines the date fields with
 * the subclass's isActive to decide lateness.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xlrelease.domain.status.FlagStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the plan tree: a release, a phase or a task. Holds what the three share: title,
 * description, owner, planned and actual dates, flag, tags and the variable mapping of its fields.
 */
@Metadata(virtual = true, description = "A node of the plan: a release, a phase or a task.")
public abstract class PlanItem extends BaseConfigurationItem {
    @Property(required = true)
    protected String title;
    @Property(size = Property.Size.LARGE)
    protected String description;
    @Property
    protected String owner;
    @Property
    protected Date scheduledStartDate;
    @Property
    protected Date dueDate;
    @Property
    protected Date startDate;
    @Property
    protected Date endDate;
    /**
     * isOverdue treats this as seconds: it multiplies the value by 1000 and adds it to a start
     * time in milliseconds.
     */
    @Property
    protected Integer plannedDuration;
    /**
     * Defaults to OK, so a new item starts unflagged.
     */
    @Property
    protected FlagStatus flagStatus = FlagStatus.OK;
    @Property
    protected String flagComment;
    /**
     * Phase.resetToPlanned sets this back to false.
     */
    @Property(hidden = true)
    protected boolean overdueNotified;
    @Property
    protected List<String> tags = new ArrayList<>();
    /** Property name to the key of the variable that gives its value. */
    @Property(hidden = true)
    protected Map<String, String> variableMapping = new HashMap<>();

    /** Every task below this item, task groups and the tasks inside them included. */
    public abstract List<Task> getAllTasks();

    public abstract boolean isActive();

    /** May still be edited: not finished. */
    public abstract boolean isUpdatable();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * True only for a non-null title containing a non-whitespace character; for example, a title
     * of two spaces gives false.
     */
    public boolean hasTitle() {
        return title != null && !title.isBlank();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public boolean hasOwner() {
        return owner != null && !owner.isBlank();
    }

    public Date getScheduledStartDate() {
        return scheduledStartDate;
    }

    public void setScheduledStartDate(Date scheduledStartDate) {
        this.scheduledStartDate = scheduledStartDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Integer getPlannedDuration() {
        return plannedDuration;
    }

    public void setPlannedDuration(Integer plannedDuration) {
        this.plannedDuration = plannedDuration;
    }

    /** Sets the three scheduling fields together. */
    public void updateDates(Date scheduledStartDate, Date dueDate, Integer plannedDuration) {
        // All three fields are overwritten, nulls included, so passing null for one of them clears
        // it.
        this.scheduledStartDate = scheduledStartDate;
        this.dueDate = dueDate;
        this.plannedDuration = plannedDuration;
    }

    public FlagStatus getFlagStatus() {
        return flagStatus;
    }

    public void setFlagStatus(FlagStatus flagStatus) {
        this.flagStatus = flagStatus;
    }

    public String getFlagComment() {
        return flagComment;
    }

    public void setFlagComment(String flagComment) {
        this.flagComment = flagComment;
    }

    public boolean isOverdueNotified() {
        return overdueNotified;
    }

    public void setOverdueNotified(boolean overdueNotified) {
        this.overdueNotified = overdueNotified;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        // The list is copied, so the caller's list and this item's tags do not share later
        // changes; null gives an empty list.
        this.tags = tags == null ? new ArrayList<>() : new ArrayList<>(tags);
    }

    public Map<String, String> getVariableMapping() {
        return variableMapping;
    }

    public void setVariableMapping(Map<String, String> variableMapping) {
        // Copied into a new HashMap, which does not keep the caller's iteration order.
        this.variableMapping = variableMapping == null ? new HashMap<>() : new HashMap<>(variableMapping);
    }

    /** Past its due date (or its start and planned duration) while still active. */
    public boolean isOverdue() {
        Date due = dueDate;
        // A due date is derived only when none is set: from the actual start, or else the
        // scheduled start, plus the planned duration. An explicit due date always wins.
        if (due == null && plannedDuration != null && (startDate != null || scheduledStartDate != null)) {
            Date start = startDate != null ? startDate : scheduledStartDate;
            // For example, a start at 1,000,000 ms with a planned duration of 3600 gives a due
            // time of 4,600,000 ms; the long multiplier keeps large durations from overflowing int
            // arithmetic.
            due = new Date(start.getTime() + plannedDuration * 1000L);
        }
        // An inactive item is never overdue, and with no due date to use or derive the result is
        // false; the due time is compared with the current clock.
        return isActive() && due != null && due.before(new Date());
    }
}
