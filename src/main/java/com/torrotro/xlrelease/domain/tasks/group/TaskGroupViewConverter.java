package com.torrotro.xlrelease.domain.tasks.group;

import com.torrotro.xlrelease.domain.TaskGroup;

/**
 * Common view converter of the task groups; a subclass gives the group class and builds the group
 * from its view.
 */
public abstract class TaskGroupViewConverter<T extends TaskGroup> {
}
