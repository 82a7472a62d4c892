/*
 * Holds one node of a release dependency tree: a release's id, title, status and archived flag,
 * plus child trees for the releases it depends on. Every field is final and set once by the
 * constructor, and the getters expose them for JSON, with the id written through
 * DomainIdSerializer.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdSerializer;

import java.util.List;

import tools.jackson.databind.annotation.JsonSerialize;

/**
 * A release and, below it, the releases its gates depend on, each with its own dependencies.
 */
public class ReleaseTree {
    @JsonSerialize(using = DomainIdSerializer.class)
    private final String id;
    private final String title;
    private final ReleaseStatus status;
    private final boolean archived;
    /**
     * The list is stored as the caller passed it, so its order, its mutability and what a leaf
     * holds (an empty list or null) are the caller's choice.
     */
    private final List<ReleaseTree> dependencies;

    public ReleaseTree(String id, String title, ReleaseStatus status, boolean archived, List<ReleaseTree> dependencies) {
        this.id = id;
        this.title = title;
        this.status = status;
        this.archived = archived;
        this.dependencies = dependencies;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public ReleaseStatus getStatus() {
        return status;
    }

    public boolean isArchived() {
        return archived;
    }

    public List<ReleaseTree> getDependencies() {
        return dependencies;
    }
}
