package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.serialization.json.jackson.DomainIdSerializer;

import tools.jackson.databind.annotation.JsonSerialize;

/**
 * The current status of a gate dependency's target; "not_found" when the target is gone.
 */
public class DependencyTargetView {
    @JsonSerialize(using = DomainIdSerializer.class)
    private final String targetId;
    private final String status;

    public DependencyTargetView(String targetId, String status) {
        this.targetId = targetId;
        this.status = status;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getStatus() {
        return status;
    }
}
