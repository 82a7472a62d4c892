package com.torrotro.xlrelease.planner;

import com.torrotro.xlrelease.domain.PlanItem;

import java.util.Date;

import org.joda.time.DateTime;

/**
 * Computes the planned start and end of every item of a planner tree.
 * <p>
 * An item starts at its actual start date when it has one; otherwise when the items before it allow, but not
 * before its own scheduled start date. It ends at its actual end date when it has one; otherwise after its
 * planned duration, else at its due date (when after the start), else when its children end. A task with none
 * of these takes no time.
 */
public final class Planner {

    private Planner() {
    }

    public static void makePlan(PlannerReleaseTree tree, DateTime start) {
        plan(tree.root(), start);
    }

    private static DateTime plan(PlannerReleaseItem node, DateTime earliest) {
        PlanItem item = node.getItem();
        DateTime start = item.getStartDate() != null ? new DateTime(item.getStartDate()) : later(earliest, item.getScheduledStartDate());

        DateTime childrenEnd = start;
        DateTime next = start;
        for (PlannerReleaseItem child : node.getChildren()) {
            DateTime childEnd = plan(child, node.isParallel() ? start : next);
            next = childEnd;
            if (childEnd.isAfter(childrenEnd)) {
                childrenEnd = childEnd;
            }
        }

        DateTime end;
        if (item.getEndDate() != null) {
            end = new DateTime(item.getEndDate());
        } else if (item.getPlannedDuration() != null) {
            end = start.plusSeconds(item.getPlannedDuration());
        } else if (item.getDueDate() != null && item.getDueDate().after(start.toDate())) {
            end = new DateTime(item.getDueDate());
        } else {
            end = childrenEnd;
        }
        if (end.isBefore(start)) {
            end = start;
        }
        node.setPlan(start, end);
        return end;
    }

    private static DateTime later(DateTime earliest, Date scheduled) {
        if (scheduled == null || earliest != null && !scheduled.after(earliest.toDate())) {
            return earliest;
        }
        return new DateTime(scheduled);
    }
}
