/*
 * Carries a gate condition between the domain and JSON in both directions. The three-argument
 * constructor copies id, title and checked state from a GateCondition and adds who last changed
 * the gate and when. toCondition builds a fresh GateCondition from the same three fields and
 * leaves the last-modified pair behind. The no-argument constructor and setters let Jackson fill
 * the view from a request body, while the last-modified fields have getters only.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdDeserializer;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdSerializer;

import java.util.Date;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

/**
 * A gate condition with who changed its gate last and when; as a body it carries the condition's id,
 * title and checked state.
 */
public class GateConditionView {
    /**
     * The id goes through DomainIdSerializer on output and DomainIdDeserializer on input instead
     * of plain string handling.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String id;
    private String title;
    private boolean checked;
    private String lastModifiedBy;
    private Date lastModifiedAt;

    public GateConditionView() {
    }

    public GateConditionView(GateCondition condition, String lastModifiedBy, Date lastModifiedAt) {
        this.id = condition.getId();
        this.title = condition.getTitle();
        this.checked = condition.isChecked();
        this.lastModifiedBy = lastModifiedBy;
        this.lastModifiedAt = lastModifiedAt;
    }

    /**
     * Returns a new condition on each call; lastModifiedBy and lastModifiedAt are not carried
     * over, so a round trip through JSON keeps only id, title and checked.
     */
    public GateCondition toCondition() {
        GateCondition condition = new GateCondition();
        condition.setId(id);
        condition.setTitle(title);
        condition.setChecked(checked);
        return condition;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public Date getLastModifiedAt() {
        return lastModifiedAt;
    }
}
