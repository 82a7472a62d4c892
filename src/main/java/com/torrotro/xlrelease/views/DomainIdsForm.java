package com.torrotro.xlrelease.views;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of plan item ids, e.g. the tasks to poll.
 */
public class DomainIdsForm {
    private List<String> ids = new ArrayList<>();

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }
}
