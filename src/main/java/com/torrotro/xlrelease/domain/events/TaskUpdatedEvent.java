/*
 * An event that pairs the Task before a change with the Task after it. Both references are kept as
 * passed, for listeners to compare.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Task;

public class TaskUpdatedEvent extends XLReleaseEvent {
    private final Task original;
    private final Task updated;

    public TaskUpdatedEvent(Task original, Task updated) {
        this.original = original;
        this.updated = updated;
    }

    public Task original() {
        return original;
    }

    public Task updated() {
        return updated;
    }
}
