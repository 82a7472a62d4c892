/*
 * Models a gate dependency whose target is either a fixed node or a variable, and derives the
 * target to use from that. A target counts as fixed only when its value has a non-null id.
 * hasFixedTarget decides the case, and the two toTarget methods build on it.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdDeserializer;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdSerializer;

import java.util.Date;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

/**
 * A gate dependency: its target is a fixed node or a variable (or a not yet resolved id).
 */
public class DependencyView {
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String id;
    private VariableOrDependencyView target;
    private boolean done;
    private boolean archived;
    private String lastModifiedBy;
    private Date lastModifiedAt;

    /** Bodies are read through the setters, so a missing flag stays false. */
    @JsonCreator
    public DependencyView() {
    }

    /**
     * Sets the four core fields, while lastModifiedBy and lastModifiedAt stay null.
     */
    public DependencyView(String id, VariableOrDependencyView target, boolean done, boolean archived) {
        this.id = id;
        this.target = target;
        this.done = done;
        this.archived = archived;
    }

    /**
     * Returns true only when the target, its value and that value's id are all non-null. For
     * example, a target holding only a variable, with a null value, gives false.
     */
    public boolean hasFixedTarget() {
        return target != null && target.getValue() != null && target.getValue().getId() != null;
    }

    /**
     * Returns null whenever hasFixedTarget is false, even if the target holds a variable.
     */
    public String toTargetId() {
        return hasFixedTarget() ? target.getValue().getId() : null;
    }

    /** The fixed target's id, else the variable. */
    public String toTargetIdOrVariable() {
        // A target whose value has id X gives X even if a variable is also set. A target with a
        // null value and variable v gives v, and a null target gives null.
        return hasFixedTarget() ? toTargetId() : target == null ? null : target.getVariable();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public VariableOrDependencyView getTarget() {
        return target;
    }

    public void setTarget(VariableOrDependencyView target) {
        this.target = target;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public Date getLastModifiedAt() {
        return lastModifiedAt;
    }

    public void setLastModifiedAt(Date lastModifiedAt) {
        this.lastModifiedAt = lastModifiedAt;
    }
}
