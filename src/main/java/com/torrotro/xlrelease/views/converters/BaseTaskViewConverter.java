package com.torrotro.xlrelease.views.converters;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskDefinition;
import com.torrotro.xlrelease.domain.tasks.TaskViewConverter;
import com.torrotro.xlrelease.views.TaskFullView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The fields every task has, in both directions; a subclass adds those of its kind of task and
 * builds the task of its kind from a view.
 */
public abstract class BaseTaskViewConverter<T extends Task> implements TaskViewConverter<T> {

    protected abstract Class<T> getTaskClass();

    /** A new task of this kind with the fields of its kind taken from the view. */
    protected abstract T fromView(TaskFullView view);

    @Override
    public Type getTaskType() {
        return Type.valueOf(getTaskClass());
    }

    @Override
    public TaskFullView toFullView(T task, List<Type> allowedTaskTypesForAuthenticatedUser) {
        TaskFullView view = new TaskFullView();
        fillCommonFields(view, task, allowedTaskTypesForAuthenticatedUser);
        return view;
    }

    /**
     * The task of the view: the fields of its kind, the common fields the user may set (not its
     * status or execution state) and its variable mappings.
     */
    @Override
    public T toTask(TaskFullView view) {
        T task = fromView(view);
        if (view.getId() != null) {
            task.setId(view.getId());
        }
        task.setTitle(view.getTitle());
        task.setDescription(view.getDescription());
        task.setOwner(view.getOwner());
        task.setTeam(view.getTeam());
        task.setScheduledStartDate(view.getScheduledStartDate());
        task.setDueDate(view.getDueDate());
        task.setPlannedDuration(view.getPlannedDuration());
        task.setOriginalScheduledStartDate(view.getOriginalScheduledStartDate());
        task.setFlagStatus(view.getFlagStatus());
        task.setFlagComment(view.getFlagComment());
        task.setTags(view.getTags() == null ? new ArrayList<>() : new ArrayList<>(view.getTags()));
        task.setWatchers(view.getWatchers() == null ? new LinkedHashSet<>() : new LinkedHashSet<>(view.getWatchers()));
        task.setWaitForScheduledStartDate(view.isWaitForScheduledStartDate());
        task.setDelayDuringBlackout(view.isDelayDuringBlackout());
        task.setCheckAttributes(view.isCheckAttributes());
        task.setPrecondition(view.getPrecondition());
        task.setPreconditionType(view.getPreconditionType());
        task.setFailureHandler(view.getFailureHandler());
        task.setTaskFailureHandlerEnabled(view.isTaskFailureHandlerEnabled());
        task.setTaskRecoverOp(view.getTaskRecoverOp());
        // The stamp the view was read with, for the check against a concurrent change.
        task.set$ciAttributes(new CiAttributes(null, null, null, view.getLastModifiedAt() == null ? null : new DateTime(view.getLastModifiedAt()), null));
        fillVariableMappings(view, task);
        return task;
    }

    /** The variable mappings of the view replace the task's; without any the task keeps its own. */
    protected void fillVariableMappings(TaskFullView view, T task) {
        if (view.getVariableMapping() != null) {
            task.setVariableMapping(new LinkedHashMap<>(view.getVariableMapping()));
        }
    }

    /** Fills the view with the fields every task has and whether the user may use its type. */
    protected static void fillCommonFields(TaskFullView view, Task task, List<Type> allowedTaskTypesForAuthenticatedUser) {
        Type taskType = task.getTaskType();
        view.setId(task.getId());
        view.setType(task.getType().toString());
        view.setTitle(task.getTitle());
        view.setDescription(task.getDescription());
        view.setStatus(task.getStatus());
        view.setOwner(task.getOwner());
        view.setTeam(task.getTeam());
        view.setScheduledStartDate(task.getScheduledStartDate());
        view.setDueDate(task.getDueDate());
        view.setStartDate(task.getStartDate());
        view.setEndDate(task.getEndDate());
        view.setPlannedDuration(task.getPlannedDuration());
        view.setOriginalScheduledStartDate(task.getOriginalScheduledStartDate());
        view.setFlagStatus(task.getFlagStatus());
        view.setFlagComment(task.getFlagComment());
        view.setTags(task.getTags() == null ? new ArrayList<>() : new ArrayList<>(task.getTags()));
        view.setWatchers(task.getWatchers() == null ? new LinkedHashSet<>() : new LinkedHashSet<>(task.getWatchers()));
        view.setActive(task.isActive());
        view.setLocked(task.isLocked());
        view.setOverdue(task.isOverdue());
        view.setDueSoon(task.isDueSoon());
        view.setWaitForScheduledStartDate(task.isWaitForScheduledStartDate());
        view.setDelayDuringBlackout(task.isDelayDuringBlackout());
        view.setCheckAttributes(task.isCheckAttributes());
        view.setPrecondition(task.getPrecondition());
        view.setPreconditionType(task.getPreconditionType());
        view.setFailureHandler(task.getFailureHandler());
        view.setTaskFailureHandlerEnabled(task.isTaskFailureHandlerEnabled());
        view.setTaskRecoverOp(task.getTaskRecoverOp());
        view.setVariableMapping(task.getVariableMapping() == null ? new LinkedHashMap<>() : new LinkedHashMap<>(task.getVariableMapping()));
        view.setStatusLine(task.getStatusLine());
        DateTime lastModifiedAt = task.get$ciAttributes().getLastModifiedAt();
        view.setLastModifiedAt(lastModifiedAt == null ? null : lastModifiedAt.toDate());
        view.setTypeDisplayGroup(TaskDefinition.getDisplayGroup(taskType));
        view.setTypeDisplayName(TaskDefinition.getDisplayName(taskType));
        view.setTypeAllowed(allowedTaskTypesForAuthenticatedUser == null || allowedTaskTypesForAuthenticatedUser.contains(taskType));
    }
}
