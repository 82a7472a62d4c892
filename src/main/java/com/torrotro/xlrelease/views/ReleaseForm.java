/*
 * Receives the JSON body for creating or updating a release or template and offers three checks on
 * it. Jackson fills it through the setters, and templateId and parentId pass through the domain id
 * deserializer. hasTitle, hasValidDates and isFromTemplate only read fields, so callers can run
 * them in any order after binding; none of them rejects the form itself.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.ReleaseKind;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdDeserializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tools.jackson.databind.annotation.JsonDeserialize;

/**
 * The JSON form of a release or template to create or update; with a template id, a release is
 * created from that template.
 */
public class ReleaseForm {
    private String title;
    private String description;
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String templateId;
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String parentId;
    /**
     * Defaults to ReleaseKind.RELEASE when the body has no kind, but an explicit JSON null reaches
     * setKind and leaves the kind null.
     */
    private ReleaseKind kind = ReleaseKind.RELEASE;
    private UserView owner;
    private Date scheduledStartDate;
    private Date dueDate;
    /**
     * Both lists start empty, so a body without variables or tags yields empty lists, not null,
     * unless a setter is passed null.
     */
    private List<VariableView> variables = new ArrayList<>();
    private List<String> tags = new ArrayList<>();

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

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public ReleaseKind getKind() {
        return kind;
    }

    public void setKind(ReleaseKind kind) {
        this.kind = kind;
    }

    public UserView getOwner() {
        return owner;
    }

    public void setOwner(UserView owner) {
        this.owner = owner;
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

    public List<VariableView> getVariables() {
        return variables;
    }

    public void setVariables(List<VariableView> variables) {
        this.variables = variables;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    /**
     * A blank title counts as missing: null or a title of only whitespace gives false.
     */
    public boolean hasTitle() {
        return title != null && !title.isBlank();
    }

    /** The scheduled start comes before the due date when both are set. */
    public boolean hasValidDates() {
        // Gives true when either date is missing. When both are set, the start must be strictly
        // earlier than the due date, so equal dates give false, and so does a start one day after
        // the due date.
        return scheduledStartDate == null || dueDate == null || scheduledStartDate.before(dueDate);
    }

    /**
     * Decided only by templateId being non-null; nothing here checks that the id names an existing
     * template.
     */
    public boolean isFromTemplate() {
        return templateId != null;
    }
}
