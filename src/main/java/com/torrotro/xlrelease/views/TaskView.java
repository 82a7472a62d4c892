/*
 * Reduces a Task to its id and title, both fixed at construction. TO_TASK_VIEW wraps the
 * constructor as a Guava Function for mapping collections of tasks.
 */
package com.torrotro.xlrelease.views;

import com.google.common.base.Function;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdDeserializer;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdSerializer;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

public class TaskView {

    /**
     * The id uses the domain id serializer and deserializer in JSON; the title uses default string
     * handling.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String id;
    private String title;

    public TaskView(Task task) {
        this.id = task.getId();
        this.title = task.getTitle();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public static final Function<Task, TaskView> TO_TASK_VIEW = new Function<Task, TaskView>() {
        @Override
        public TaskView apply(final Task task) {
            return new TaskView(task);
        }
    };

}
