/*
 * Describes an item of a dependency graph, filled field by field through setters. The node's own
 * id and the ids of its release, phase and task go through the domain id serializer and
 * deserializer. Titles, dates, the archived flag and the release's flag are plain values. The
 * extensions and synthetic properties maps arrive through the two setters that override BaseView
 * and are stored as given, without copying.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.serialization.json.jackson.DomainIdDeserializer;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdSerializer;

import java.util.Date;
import java.util.Map;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

/**
 * One node of a dependency graph: a release, phase or task with its release, dates and the release's
 * flag; asked-for synthetic properties and extensions of its release may be attached.
 */
public class DependencyNode implements BaseView {
    /**
     * All four id fields carry the same pair of annotations, so each is converted by the same
     * serializer and deserializer.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String id;
    /**
     * This flag is false until set and has no custom serializer.
     */
    private boolean archived;
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String releaseId;
    private String releaseTitle;
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String phaseId;
    private String phaseTitle;
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String taskId;
    private String taskTitle;
    /**
     * The four dates are plain java.util.Date values, each null until its setter runs.
     */
    private Date scheduledStartDate;
    private Date dueDate;
    private Date startDate;
    private Date endDate;
    /**
     * The flag is a Flag object held by reference, and it is null until set.
     */
    private Flag flag;
    /**
     * Both maps stay null until their setters run, because nothing in this class creates them.
     */
    private Map<String, ReleaseExtensionView> extensions;
    private Map<String, Object> syntheticProperties;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public String getReleaseId() {
        return releaseId;
    }

    public void setReleaseId(String releaseId) {
        this.releaseId = releaseId;
    }

    public String getReleaseTitle() {
        return releaseTitle;
    }

    public void setReleaseTitle(String releaseTitle) {
        this.releaseTitle = releaseTitle;
    }

    public String getPhaseId() {
        return phaseId;
    }

    public void setPhaseId(String phaseId) {
        this.phaseId = phaseId;
    }

    public String getPhaseTitle() {
        return phaseTitle;
    }

    public void setPhaseTitle(String phaseTitle) {
        this.phaseTitle = phaseTitle;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskTitle() {
        return taskTitle;
    }

    public void setTaskTitle(String taskTitle) {
        this.taskTitle = taskTitle;
    }

    public Date getScheduledStartDate() {
        return scheduledStartDate;
    }

    public void setScheduledStartDate(Date scheduledStartDate) {
        this.scheduledStartDate = scheduledStartDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Flag getFlag() {
        return flag;
    }

    public void setFlag(Flag flag) {
        this.flag = flag;
    }

    public Map<String, ReleaseExtensionView> getExtensions() {
        return extensions;
    }

    /**
     * Keeps the caller's map itself, so later changes to that map show through getExtensions.
     */
    @Override
    public void setExtensions(Map<String, ReleaseExtensionView> extensions) {
        this.extensions = extensions;
    }

    public Map<String, Object> getSyntheticProperties() {
        return syntheticProperties;
    }

    /**
     * Like setExtensions, this keeps the given map rather than a copy, and it accepts null.
     */
    @Override
    public void setSyntheticProperties(Map<String, Object> syntheticProperties) {
        this.syntheticProperties = syntheticProperties;
    }
}
