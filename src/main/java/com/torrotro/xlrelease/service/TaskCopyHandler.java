/*
 * Ordered hook applied to a copied task in its container, appending text to a builder.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskContainer;

import org.springframework.core.Ordered;

public interface TaskCopyHandler extends Ordered {

    void handle(Task task, TaskContainer container, StringBuilder sb);
}
