/*
 * Fluent setters for the two container-task fields, built on TaskBuilder so that withId and build
 * still return this builder type and the ContainerTask it wraps.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.ContainerTask;

/**
 * Builds a task of a container task type.
 */
public class ContainerTaskBuilder extends TaskBuilder<ContainerTaskBuilder, ContainerTask> {

    /**
     * Package-private: instances come from TaskBuilder.newContainerTask, which first checks that
     * the type exists and is a container task type.
     */
    ContainerTaskBuilder(ContainerTask task) {
        super(task);
    }

    public ContainerTaskBuilder withStatusLine(String statusLine) {
        task.setStatusLine(statusLine);
        return this;
    }

    public ContainerTaskBuilder withKeepPreviousOutputPropertiesOnRetry(boolean keepPreviousOutputPropertiesOnRetry) {
        task.setKeepPreviousOutputPropertiesOnRetry(keepPreviousOutputPropertiesOnRetry);
        return this;
    }
}
