/*
 * Holds the fields that the full views of a release, phase and task have in common, and is the
 * base that PhaseFullView and, through ReleaseBaseView, ReleaseFullView extend. It is a plain
 * mutable bean that Jackson reads and writes through its getters and setters, with the id routed
 * through the domain id serializer and deserializer. Two setters override BaseView, so code that
 * holds only that interface can attach extension views and synthetic properties to any of these
 * views.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.status.FlagStatus;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdDeserializer;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdSerializer;

import java.util.Date;
import java.util.List;
import java.util.Map;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

/**
 * The fields a release, phase and task view share.
 */
public class PlanItemFullView implements BaseView {
    /**
     * The id is converted by the domain id serializer when written and by the deserializer when
     * read, in both directions.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String id;
    private String type;
    private String title;
    private String description;
    /**
     * All four dates are nullable Date references stored as given; nothing here checks their
     * order, unlike ReleaseForm.hasValidDates for the form's two dates.
     */
    private Date scheduledStartDate;
    private Date dueDate;
    private Date startDate;
    private Date endDate;
    /**
     * Integer rather than int, so a missing duration stays null instead of turning into 0.
     */
    private Integer plannedDuration;
    private FlagStatus flagStatus;
    private String flagComment;
    /**
     * A stored flag that is not computed from dueDate here; it stays false until setOverdue is
     * called.
     */
    private boolean overdue;
    private List<String> tags;
    /**
     * Keyed by extension name; each ReleaseExtensionView writes its values as the fields of its
     * own JSON object, so the map becomes one nested object per key.
     */
    private Map<String, ReleaseExtensionView> extensions;
    /**
     * Values are typed Object, so Jackson writes each by its runtime type.
     */
    private Map<String, Object> syntheticProperties;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public Integer getPlannedDuration() {
        return plannedDuration;
    }

    public void setPlannedDuration(Integer plannedDuration) {
        this.plannedDuration = plannedDuration;
    }

    public FlagStatus getFlagStatus() {
        return flagStatus;
    }

    public void setFlagStatus(FlagStatus flagStatus) {
        this.flagStatus = flagStatus;
    }

    public String getFlagComment() {
        return flagComment;
    }

    public void setFlagComment(String flagComment) {
        this.flagComment = flagComment;
    }

    public boolean isOverdue() {
        return overdue;
    }

    public void setOverdue(boolean overdue) {
        this.overdue = overdue;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public Map<String, ReleaseExtensionView> getExtensions() {
        return extensions;
    }

    /**
     * Overrides BaseView so code that holds only that interface can set the extensions; the map is
     * stored as given, not copied.
     */
    @Override
    public void setExtensions(Map<String, ReleaseExtensionView> extensions) {
        this.extensions = extensions;
    }

    public Map<String, Object> getSyntheticProperties() {
        return syntheticProperties;
    }

    /**
     * Also a BaseView override; the map is kept by reference, so later changes by the caller show
     * up in this view.
     */
    @Override
    public void setSyntheticProperties(Map<String, Object> syntheticProperties) {
        this.syntheticProperties = syntheticProperties;
    }
}
