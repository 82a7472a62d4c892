package com.torrotro.xlrelease.api.v1.forms;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A new release from a template: its title, the folder to put it in (null: the template's folder), its owner,
 * values of the template's variables keyed by variable key ({@code name} or {@code ${name}}), when it is to start
 * and whether it starts by itself then, and the task that created it, if any.
 */
public class CreateRelease {
    private String releaseTitle;
    private String folderId;
    private String releaseOwner;
    private Map<String, Object> variables = new HashMap<>();
    private Date scheduledStartDate;
    private boolean autoStart;
    private String startedFromTaskId;

    public String getReleaseTitle() {
        return releaseTitle;
    }

    public void setReleaseTitle(String releaseTitle) {
        this.releaseTitle = releaseTitle;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public String getReleaseOwner() {
        return releaseOwner;
    }

    public void setReleaseOwner(String releaseOwner) {
        this.releaseOwner = releaseOwner;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, Object> variables) {
        this.variables = variables == null ? new HashMap<>() : variables;
    }

    public Date getScheduledStartDate() {
        return scheduledStartDate;
    }

    public void setScheduledStartDate(Date scheduledStartDate) {
        this.scheduledStartDate = scheduledStartDate;
    }

    public boolean getAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getStartedFromTaskId() {
        return startedFromTaskId;
    }

    public void setStartedFromTaskId(String startedFromTaskId) {
        this.startedFromTaskId = startedFromTaskId;
    }
}
