/*
 * Turns a task view into a sequential group; fromView reads no field of the view and always
 * returns a freshly built default group, and getTaskClass names the type this converter serves.
 */
package com.torrotro.xlrelease.domain.tasks.group;

import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.SequentialGroup;
import com.torrotro.xlrelease.views.TaskFullView;

import org.springframework.stereotype.Component;

@Component
public class SequentialGroupViewConverter extends TaskGroupViewConverter<SequentialGroup> {

    @Override
    protected Class<SequentialGroup> getTaskClass() {
        return SequentialGroup.class;
    }

    @Override
    protected SequentialGroup fromView(TaskFullView view) {
        return TaskBuilder.newSequentialGroup()
                .build();
    }
}
