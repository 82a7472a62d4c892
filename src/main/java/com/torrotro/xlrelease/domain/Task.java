package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.facet.Facet;
import com.torrotro.xlrelease.domain.recover.TaskRecoverOp;
import com.torrotro.xlrelease.domain.status.FlagStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.variable.ValueWithInterpolation;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A task of a phase or of a task group. A plain task is done by a person; its subclasses add what
 * their kind needs.
 * <p>
 * Two tasks with the same id are equal, so a task loaded twice (or a clone) finds the other one in
 * a list.
 */
@Metadata(description = "A task: done by a person, or run automatically.")
public class Task extends PlanItem {

    /** The type that stands for a task whose own type is no longer defined. */
    public static final Type UNKNOWN_TASK_TYPE = Type.valueOf("xlrelease.UnknownTask");

    /** Comment length used when the type sets no other. */
    public static final int DEFAULT_MAX_COMMENT_SIZE = 32768;

    /** How long before its due date an active task counts as due soon. */
    private static final long DUE_SOON_WINDOW_MILLIS = 60 * 60 * 1000L;

    @Property(asContainment = true, description = "The phase or task group that holds this task.")
    protected TaskContainer container;
    @Property(defaultValue = "PLANNED")
    protected TaskStatus status = TaskStatus.PLANNED;
    @Property(description = "The team the task is assigned to.")
    protected String team;
    @Property(description = "Users who are notified of the changes of the task.")
    protected Set<String> watchers = new LinkedHashSet<>();
    @Property(asContainment = true)
    protected List<Comment> comments = new ArrayList<>();
    /** Attachments of the release that belong to this task. */
    @Property
    protected List<Attachment> attachments = new ArrayList<>();
    /** Filled from the facet store, which keeps the facets of a task apart from its release. */
    @Property(asContainment = true, isTransient = true)
    protected List<Facet> facets = new ArrayList<>();
    @Property(size = Property.Size.LARGE, description = "Script that must succeed before the task starts.")
    protected String precondition;
    @Property(defaultValue = "JYTHON")
    protected PreconditionType preconditionType = PreconditionType.JYTHON;
    @Property(size = Property.Size.LARGE, description = "Script run when the task fails.")
    protected String failureHandler;
    @Property(description = "What happens when the task fails is set by the failure handler.")
    protected boolean taskFailureHandlerEnabled;
    @Property(description = "What to do after the task failed, when the failure handler is enabled.")
    protected TaskRecoverOp taskRecoverOp;
    /** Whether the failure handler applies to this type of task at all. */
    @Property(hidden = true)
    protected boolean failureHandlerEnabled = true;
    @Property(defaultValue = "true", description = "The task does not start before its scheduled start date.")
    protected boolean waitForScheduledStartDate = true;
    @Property(description = "The start of the task is postponed to the end of a blackout period.")
    protected boolean delayDuringBlackout;
    @Property(description = "The task waits until its environments are reserved.")
    protected boolean checkAttributes;
    @Property(hidden = true)
    protected boolean postponedUntilEnvironmentsAreReserved;
    /** The scheduled start date before the task was postponed. */
    @Property(hidden = true)
    protected Date originalScheduledStartDate;
    @Property(hidden = true)
    protected boolean dueSoonNotified;
    @Property(hidden = true)
    protected int failuresCount;
    /** Identifies the script execution running for this task. */
    @Property(hidden = true)
    protected String executionId;
    @Property(hidden = true, description = "Short line of the progress of the running work.")
    protected String statusLine;
    @Property(description = "A locked task can only be changed by users allowed to change locked tasks.")
    protected boolean locked;
    /** The task does its work itself; a person does not complete it. Subclasses set it. */
    @Property(hidden = true)
    protected boolean automated;
    @Property(hidden = true)
    protected int maxCommentSize = DEFAULT_MAX_COMMENT_SIZE;

    /** An empty task of the given type, e.g. {@code xlrelease.GateTask}. */
    public static Task fromType(String taskType) {
        Type type = Type.valueOf(taskType);
        Checks.checkArgument(type.exists(), "Unknown task type '%s'", taskType);
        Checks.checkArgument(type.instanceOf(Type.valueOf(Task.class)), "Type '%s' is not a task type", taskType);
        return type.getDescriptor().newInstance(null);
    }

    public TaskContainer getContainer() {
        return container;
    }

    public void setContainer(TaskContainer container) {
        this.container = container;
    }

    /** The phase this task is in, through the task groups around it. */
    public Phase getPhase() {
        if (container instanceof Phase phase) {
            return phase;
        }
        if (container instanceof Task parent) {
            return parent.getPhase();
        }
        return null;
    }

    public Release getRelease() {
        Phase phase = getPhase();
        return phase == null ? null : phase.getRelease();
    }

    /** The type of the task as the user picked it. */
    public Type getTaskType() {
        return getType();
    }

    @Override
    public List<Task> getAllTasks() {
        List<Task> tasks = new ArrayList<>();
        tasks.add(this);
        return tasks;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public boolean isPlanned() {
        return status == TaskStatus.PLANNED;
    }

    public boolean isPending() {
        return status == TaskStatus.PENDING;
    }

    /** Running or queued to run. */
    public boolean isInProgress() {
        return isStatusOneOf(TaskStatus.IN_PROGRESS, TaskStatus.QUEUED);
    }

    public boolean isFailing() {
        return status == TaskStatus.FAILING;
    }

    public boolean isFailed() {
        return status == TaskStatus.FAILED;
    }

    public boolean isDoneInAdvance() {
        return isStatusOneOf(TaskStatus.COMPLETED_IN_ADVANCE, TaskStatus.SKIPPED_IN_ADVANCE);
    }

    public boolean isPreconditionInProgress() {
        return status == TaskStatus.PRECONDITION_IN_PROGRESS;
    }

    public boolean isFailureHandlerInProgress() {
        return status == TaskStatus.FAILURE_HANDLER_IN_PROGRESS;
    }

    public boolean isFacetInProgress() {
        return status == TaskStatus.FACET_CHECK_IN_PROGRESS;
    }

    public boolean isAbortScriptInProgress() {
        return status == TaskStatus.ABORT_SCRIPT_IN_PROGRESS;
    }

    /** Past planned and not yet done: the release has reached the task. */
    @Override
    public boolean isActive() {
        return status != null && status != TaskStatus.PLANNED && !status.isDone();
    }

    /** Not done, in advance or not: the task may still be edited. */
    @Override
    public boolean isUpdatable() {
        return status == null || !status.isDone();
    }

    /** The task has begun its work; planned, pending, waiting or done in advance tasks have not. */
    public boolean hasBeenStarted() {
        return status != null && !status.isOneOf(TaskStatus.PLANNED, TaskStatus.PENDING, TaskStatus.WAITING_FOR_INPUT,
                TaskStatus.COMPLETED_IN_ADVANCE, TaskStatus.SKIPPED_IN_ADVANCE);
    }

    /** Only planned tasks, or tasks done in advance, may move. */
    public boolean isMovable() {
        return isPlanned() || isDoneInAdvance();
    }

    private boolean isStatusOneOf(TaskStatus... statuses) {
        return status != null && status.isOneOf(statuses);
    }

    public boolean isGate() {
        return false;
    }

    public boolean isTaskGroup() {
        return false;
    }

    public boolean isAutomated() {
        return automated;
    }

    public boolean hasBeenFlagged() {
        return flagStatus != null && flagStatus != FlagStatus.OK;
    }

    /** Finished after its due date, or still active past it. */
    public boolean hasBeenDelayed() {
        return isOverdue() || (endDate != null && dueDate != null && endDate.after(dueDate));
    }

    /** Active, not overdue yet, and due within the next hour. */
    public boolean isDueSoon() {
        if (!isActive() || dueDate == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        long due = dueDate.getTime();
        return due > now && due - now <= DUE_SOON_WINDOW_MILLIS;
    }

    public boolean isDueSoonNotified() {
        return dueSoonNotified;
    }

    public void setDueSoonNotified(boolean dueSoonNotified) {
        this.dueSoonNotified = dueSoonNotified;
    }

    /** Throws when the due date lies before the scheduled start date or the duration is negative. */
    public void checkDatesValidity() {
        Checks.checkArgument(scheduledStartDate == null || dueDate == null || !dueDate.before(scheduledStartDate),
                "The due date of task '%s' must be after its scheduled start date.", title);
        Checks.checkArgument(plannedDuration == null || plannedDuration >= 0,
                "The planned duration of task '%s' must not be negative.", title);
    }

    public String getTeam() {
        return team;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public boolean hasTeam() {
        return team != null && !team.isBlank();
    }

    public Set<String> getWatchers() {
        return watchers;
    }

    public void setWatchers(Set<String> watchers) {
        this.watchers = watchers == null ? new LinkedHashSet<>() : new LinkedHashSet<>(watchers);
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getStatusLine() {
        return statusLine;
    }

    public void setStatusLine(String statusLine) {
        this.statusLine = statusLine;
    }

    public String getExecutionId() {
        return executionId;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    public int getFailuresCount() {
        return failuresCount;
    }

    public void setFailuresCount(int failuresCount) {
        this.failuresCount = failuresCount;
    }

    public List<Comment> getComments() {
        return comments;
    }

    /** Puts the updated comment in the place of the original one, matched by id. */
    public void updateComment(Comment original, Comment updated) {
        for (int i = 0; i < comments.size(); i++) {
            if (Objects.equals(comments.get(i).getId(), original.getId())) {
                comments.set(i, updated);
                return;
            }
        }
    }

    public int getMaxCommentSize() {
        return maxCommentSize;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public List<Facet> getFacets() {
        return facets;
    }

    public String getPrecondition() {
        return precondition;
    }

    public void setPrecondition(String precondition) {
        this.precondition = precondition;
    }

    public PreconditionType getPreconditionType() {
        return preconditionType;
    }

    public void setPreconditionType(PreconditionType preconditionType) {
        this.preconditionType = preconditionType;
    }

    public String getFailureHandler() {
        return failureHandler;
    }

    public void setFailureHandler(String failureHandler) {
        this.failureHandler = failureHandler;
    }

    public boolean isTaskFailureHandlerEnabled() {
        return taskFailureHandlerEnabled;
    }

    public void setTaskFailureHandlerEnabled(boolean taskFailureHandlerEnabled) {
        this.taskFailureHandlerEnabled = taskFailureHandlerEnabled;
    }

    public boolean isFailureHandlerEnabled() {
        return failureHandlerEnabled;
    }

    /** The operation after a failure; an enabled failure handler without one skips the task. */
    public TaskRecoverOp getTaskRecoverOp() {
        if (taskRecoverOp == null && taskFailureHandlerEnabled) {
            return TaskRecoverOp.SKIP_TASK;
        }
        return taskRecoverOp;
    }

    public void setTaskRecoverOp(TaskRecoverOp taskRecoverOp) {
        this.taskRecoverOp = taskRecoverOp;
    }

    public boolean isWaitForScheduledStartDate() {
        return waitForScheduledStartDate;
    }

    public void setWaitForScheduledStartDate(boolean waitForScheduledStartDate) {
        this.waitForScheduledStartDate = waitForScheduledStartDate;
    }

    public boolean isDelayDuringBlackout() {
        return delayDuringBlackout;
    }

    public void setDelayDuringBlackout(boolean delayDuringBlackout) {
        this.delayDuringBlackout = delayDuringBlackout;
    }

    public boolean isCheckAttributes() {
        return checkAttributes;
    }

    public void setCheckAttributes(boolean checkAttributes) {
        this.checkAttributes = checkAttributes;
    }

    public boolean isPostponedUntilEnvironmentsAreReserved() {
        return postponedUntilEnvironmentsAreReserved;
    }

    public void setPostponedUntilEnvironmentsAreReserved(boolean postponedUntilEnvironmentsAreReserved) {
        this.postponedUntilEnvironmentsAreReserved = postponedUntilEnvironmentsAreReserved;
    }

    public Date getOriginalScheduledStartDate() {
        return originalScheduledStartDate;
    }

    public void setOriginalScheduledStartDate(Date originalScheduledStartDate) {
        this.originalScheduledStartDate = originalScheduledStartDate;
    }

    /** Owners are user names, which do not depend on case. */
    public boolean ownerHasBeenReassigned(Task original) {
        return !(owner == null ? original.getOwner() == null : owner.equalsIgnoreCase(original.getOwner()));
    }

    public boolean teamHasBeenReassigned(Task original) {
        return !Objects.equals(team, original.getTeam());
    }

    public boolean delayDuringBlackoutHasChanged(Task original) {
        return delayDuringBlackout != original.isDelayDuringBlackout();
    }

    public boolean failureHandlerHasChanged(Task original) {
        return !Objects.equals(failureHandler, original.getFailureHandler())
                || taskFailureHandlerEnabled != original.isTaskFailureHandlerEnabled()
                || getTaskRecoverOp() != original.getTaskRecoverOp();
    }

    public boolean preconditionHasChanged(Task original) {
        return !Objects.equals(precondition, original.getPrecondition())
                || preconditionType != original.getPreconditionType();
    }

    /**
     * Clears what running the task left on it, so a copy starts as a new planned task: status,
     * actual dates, failures, execution, notifications, postponement and comments.
     */
    public void resetToPlanned() {
        status = TaskStatus.PLANNED;
        startDate = null;
        endDate = null;
        failuresCount = 0;
        executionId = null;
        statusLine = null;
        overdueNotified = false;
        dueSoonNotified = false;
        postponedUntilEnvironmentsAreReserved = false;
        originalScheduledStartDate = null;
        comments.clear();
    }

    /**
     * Keys of the variables ({@code ${key}}) that the texts of this task use: its text properties,
     * the nested values and contained items (conditions, dependencies, the tasks of a group), and the
     * variable mapping of its fields. Comments and hidden properties, which hold what the server
     * records (status line, execution id...), do not count.
     */
    public Set<String> getReferencedVariableKeys() {
        Set<String> keys = new LinkedHashSet<>();
        collectVariableKeys(this, keys);
        variableMapping.values().forEach(variable -> addVariableKeys(variable, keys));
        return keys;
    }

    /** The variables of the release that this task uses. */
    public List<Variable> getReferencedVariables() {
        List<Variable> variables = new ArrayList<>();
        Release release = getRelease();
        if (release == null) {
            return variables;
        }
        Map<String, Variable> releaseVariables = release.getVariablesByKeys();
        for (String key : getReferencedVariableKeys()) {
            Variable variable = releaseVariables.get(key);
            if (variable != null) {
                variables.add(variable);
            }
        }
        return variables;
    }

    /** The variables the task asks values for: the ones it uses. */
    public List<Variable> getInputVariables() {
        return getReferencedVariables();
    }

    @SuppressWarnings("unchecked")
    private static void collectVariableKeys(ConfigurationItem ci, Set<String> keys) {
        for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
            if (property.isTransient() || property.isHidden()) {
                continue;
            }
            Object value = property.get(ci);
            if (value == null) {
                continue;
            }
            switch (property.getKind()) {
                case STRING -> addVariableKeys((String) value, keys);
                case LIST_OF_STRING, SET_OF_STRING -> ((Collection<String>) value).forEach(text -> addVariableKeys(text, keys));
                case MAP_STRING_STRING -> ((Map<String, String>) value).forEach((key, text) -> {
                    addVariableKeys(key, keys);
                    addVariableKeys(text, keys);
                });
                case CI -> {
                    if (property.isNested()) {
                        collectVariableKeys((ConfigurationItem) value, keys);
                    }
                }
                case LIST_OF_CI, SET_OF_CI -> {
                    if (property.isAsContainment() || property.isNested()) {
                        for (Object element : (Collection<Object>) value) {
                            if (element instanceof Task task) {
                                keys.addAll(task.getReferencedVariableKeys());
                            } else if (element instanceof ConfigurationItem item && !(element instanceof Comment)) {
                                collectVariableKeys(item, keys);
                            }
                        }
                    }
                }
                default -> {
                }
            }
        }
    }

    private static void addVariableKeys(String text, Set<String> keys) {
        if (text != null) {
            keys.addAll(VariableHelper.collectVariables(text));
        }
    }

    /**
     * Puts the values of the given variables (by {@code ${key}}) into the task's text fields, and
     * those of its nested items, where they are referenced; only the variables marked as
     * interpolated are frozen, each one recorded in the changes as used. A variable without value
     * is frozen as an empty text only with {@code freezeEvenIfUnresolved}. The task is changed in
     * memory only.
     */
    public void freezeVariablesInCustomFields(Map<String, ValueWithInterpolation> variables, Map<String, String> values,
                                              Changes changes, boolean freezeEvenIfUnresolved) {
        freezeVariablesInFields(this, variables, values, changes, freezeEvenIfUnresolved);
    }

    private static void freezeVariablesInFields(ConfigurationItem ci, Map<String, ValueWithInterpolation> variables, Map<String, String> values,
                                                Changes changes, boolean freezeEvenIfUnresolved) {
        for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = property.get(ci);
            if (property.getKind() == PropertyKind.STRING && !property.isPassword() && value instanceof String text) {
                Map<String, String> frozen = new HashMap<>();
                for (String key : VariableHelper.collectVariables(text)) {
                    String reference = "${" + key + "}";
                    ValueWithInterpolation variable = variables.get(reference);
                    if (variable != null && variable.isInterpolated() && (values.get(reference) != null || freezeEvenIfUnresolved)) {
                        frozen.put(reference, values.get(reference));
                        changes.getVariablesUsed().add(key);
                    }
                }
                if (!frozen.isEmpty()) {
                    property.set(ci, VariableHelper.replaceAll(text, frozen, new HashSet<>(), false));
                }
            } else if (property.getKind() == PropertyKind.CI && property.isNested() && value instanceof ConfigurationItem nested) {
                freezeVariablesInFields(nested, variables, values, changes, freezeEvenIfUnresolved);
            }
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return id != null && other instanceof Task task && id.equals(task.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
