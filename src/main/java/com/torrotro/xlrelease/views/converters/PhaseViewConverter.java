package com.torrotro.xlrelease.views.converters;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.views.PhaseFullView;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Builds a phase view: the plan item fields through BaseReleaseConverter, then status and color,
 * then each task through TasksViewConverter with the same allowed task types.
 */
@Component
public class PhaseViewConverter {
    private final TasksViewConverter tasksViewConverter;

    public PhaseViewConverter(TasksViewConverter tasksViewConverter) {
        this.tasksViewConverter = tasksViewConverter;
    }

    public PhaseFullView toFullView(Phase phase, List<Type> allowedTaskTypes) {
        PhaseFullView view = new PhaseFullView();
        BaseReleaseConverter.populatePlanItemView(view, phase);
        view.setStatus(phase.getStatus());
        view.setColor(phase.getColor());
        // Null tasks leave the view's task list untouched; otherwise the task views keep the
        // phase's task order.
        if (phase.getTasks() != null) {
            view.setTasks(phase.getTasks().stream().map(task -> tasksViewConverter.toFullView(task, allowedTaskTypes)).toList());
        }
        return view;
    }
}
