package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskContainer;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.repository.query.TaskBasicData;
import com.torrotro.xlrelease.serialization.json.repository.ResolveOptions;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The tasks, which live in the documents of their releases. A task is read with its whole release
 * ({@code task.getRelease()}). The changes are made by the services on that release in memory, so
 * writing a task stores its release as it is; a task outside a release replaces the stored task with
 * its id. Methods that read one task throw {@link com.torrotro.deployit.exception.NotFoundException}
 * when there is none with the id.
 */
public interface TaskRepository {

    <T extends Task> T findById(String taskId);

    <T extends Task> T findById(String taskId, ResolveOptions options);

    boolean exists(String taskId);

    TaskBasicData findTaskBasicData(String taskId);

    /** The data of the tasks with these ids, in that order; ids of no task are left out. */
    List<TaskBasicData> findTasksBasicData(List<String> taskIds);

    String getTitle(String taskId);

    /** The name of the type of the task, e.g. {@code xlrelease.GateTask}. */
    String getType(String taskId);

    TaskStatus getStatus(String taskId);

    /** The status of every task of the release, by task id. */
    Map<String, TaskStatus> getTaskStatuses(String releaseId);

    /** The tags of the tasks, in alphabetical order, at most limitNumber of them. */
    Set<String> getAllTags(int limitNumber);

    /** Stores the task, which its container holds already or is added to at the end. */
    Task create(Task task);

    void update(Task task);

    void updateTasks(Task... tasks);

    void updateTaskProperties(Task task);

    void updateTaskStatusLine(String taskId, String statusLine);

    void updateTaskAndReleaseFlagStatus(Task task, Release release);

    /** Stores a move already made in memory; moved is original itself, or its copy with an id in the target container. */
    Task moveTask(Task original, Task moved, TaskContainer from, TaskContainer to);

    void delete(Task task);
}
