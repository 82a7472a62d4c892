/*
 * Contract for switching an active task to another type, returning the resulting task.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Task;

public interface TaskTypeConversion {
    Task changeActiveTaskType(Task task, Type newType);
}
