package com.torrotro.xlrelease.domain.tasks;

import com.torrotro.xlrelease.domain.Task;

/**
 * An extra check run before a task update is applied; it throws to refuse the update.
 */
public interface TaskUpdateValidator {

    void checkTask(Task original, Task updated);
}
