/*
 * An event that holds a gate task and a gate condition. Both are set once in the constructor and
 * read through accessors, and XLReleaseEvent compares two such events by these two fields.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.GateTask;

public class GateConditionCreatedEvent extends XLReleaseEvent {
    private final GateTask gate;
    private final GateCondition condition;

    public GateConditionCreatedEvent(GateTask gate, GateCondition condition) {
        this.gate = gate;
        this.condition = condition;
    }

    public GateTask gate() {
        return gate;
    }

    public GateCondition condition() {
        return condition;
    }
}
