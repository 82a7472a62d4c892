package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * What facets to search: those of a task (targetId), or of every task below a release, phase or task
 * group (parentId), of the given types.
 */
public class FacetFilters {
    private String parentId;
    private String targetId;
    private List<Type> types = new ArrayList<>();

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public List<Type> getTypes() {
        return types;
    }

    public void setTypes(List<Type> types) {
        this.types = types;
    }

    /** A parent or a target is needed. */
    public void validate() {
        if ((parentId == null || parentId.isBlank()) && (targetId == null || targetId.isBlank())) {
            throw new IllegalArgumentException("Facet filters need a parentId or a targetId");
        }
    }
}
