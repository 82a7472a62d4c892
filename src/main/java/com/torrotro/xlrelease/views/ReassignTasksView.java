package com.torrotro.xlrelease.views;

import java.util.ArrayList;
import java.util.List;

/**
 * The tasks to give to a new team and owner; a null team or owner clears it.
 */
public class ReassignTasksView {
    private List<String> taskIds = new ArrayList<>();
    private String team;
    private String owner;

    public List<String> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<String> taskIds) {
        this.taskIds = taskIds;
    }

    public String getTeam() {
        return team;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
}
