package com.torrotro.xlrelease.repository.query;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.status.TaskStatus;

/**
 * The little of a task that polling needs.
 */
public record TaskBasicData(String taskId, TaskStatus status, String statusLine, Type taskType) {
}
