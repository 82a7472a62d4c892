package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.serialization.json.jackson.DomainIdSerializer;

import java.util.List;

import tools.jackson.databind.annotation.JsonSerialize;

/**
 * The dependency graph around a release: the gates waiting on it and the targets its gates wait on.
 */
public class ReleaseDependenciesView {
    @JsonSerialize(using = DomainIdSerializer.class)
    private final String releaseId;
    private final List<DependencyNode> incoming;
    private final List<DependencyNode> outgoing;

    public ReleaseDependenciesView(String releaseId, List<DependencyNode> incoming, List<DependencyNode> outgoing) {
        this.releaseId = releaseId;
        this.incoming = incoming;
        this.outgoing = outgoing;
    }

    public String getReleaseId() {
        return releaseId;
    }

    public List<DependencyNode> getIncoming() {
        return incoming;
    }

    public List<DependencyNode> getOutgoing() {
        return outgoing;
    }
}
