/*
 * Builds a read-only, light view of any plan item with id, type, title and a status as text. The
 * constructor takes the common fields from PlanItem and asks statusOf for the status, which picks
 * the getter by the item's concrete class.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.serialization.json.jackson.DomainIdSerializer;

import tools.jackson.databind.annotation.JsonSerialize;

/**
 * Light view of a release, phase or task: what is needed to pick it, e.g. as a gate dependency target.
 */
public class PlanItemView {
    @JsonSerialize(using = DomainIdSerializer.class)
    private final String id;
    private final String type;
    private final String title;
    private final String status;

    public PlanItemView(PlanItem item) {
        this.id = item.getId();
        this.type = item.getType().toString();
        this.title = item.getTitle();
        // String.valueOf turns a null status into the text "null" instead of leaving the field
        // null.
        this.status = String.valueOf(statusOf(item));
    }

    /**
     * Checks Release, then Phase, and treats anything else as a Task, so a PlanItem of another
     * kind throws ClassCastException. The return type is Object because the three getters return
     * different types.
     */
    private static Object statusOf(PlanItem item) {
        if (item instanceof Release release) {
            return release.getStatus();
        }
        if (item instanceof Phase phase) {
            return phase.getStatus();
        }
        return ((Task) item).getStatus();
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getStatus() {
        return status;
    }
}
