/*
 * Carries a task's id, status and status line, all set and read through plain accessors.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdDeserializer;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdSerializer;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

public class TaskPollingView {
    /**
     * The id goes through the domain id serializer and deserializer in JSON; it is protected, so
     * subclasses can set it directly.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    protected String id;

    private TaskStatus status;
    /**
     * Free text kept alongside the status enum; null until set.
     */
    private String statusLine;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public String getStatusLine() {
        return statusLine;
    }

    public void setStatusLine(final String statusLine) {
        this.statusLine = statusLine;
    }
}
