/*
 * Keeps tasks as parts of their releases, reached through ReleaseDocuments, and reads ask it for a
 * task or a whole release by id. Writes take one of two paths. A task that carries its release
 * object has that whole release written with documents.update. A task without one has its stored
 * release loaded by the release id taken from the task id and edited in a documents.modify
 * callback. Only the tag listing queries a table directly.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskContainer;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.repository.query.TaskBasicData;
import com.torrotro.xlrelease.serialization.json.repository.ResolveOptions;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@IsTransactional
public class SqlTaskRepository implements TaskRepository {
    private final JdbcTemplate jdbcTemplate;
    private final ReleaseDocuments documents;

    public SqlTaskRepository(JdbcTemplate xlrRepositoryJdbcTemplate, ReleaseDocuments documents) {
        this.jdbcTemplate = xlrRepositoryJdbcTemplate;
        this.documents = documents;
    }

    @Override
    public <T extends Task> T findById(String taskId) {
        return documents.readTask(taskId);
    }

    @Override
    public <T extends Task> T findById(String taskId, ResolveOptions options) {
        return documents.readTask(taskId);
    }

    @Override
    public boolean exists(String taskId) {
        // Ids that Ids.isNullId accepts are reported as absent without loading any release.
        return !Ids.isNullId(taskId) && documents.findTask(taskId).isPresent();
    }

    @Override
    public TaskBasicData findTaskBasicData(String taskId) {
        return basicData(documents.readTask(taskId));
    }

    @Override
    public List<TaskBasicData> findTasksBasicData(List<String> taskIds) {
        // Caches each release by its id, empty results included, so several tasks of one release
        // load it once and a missing release is looked up once. A task is skipped when no release
        // id can be taken from its id, when its release is missing, or when the release has no
        // such task. The remaining tasks come back in input order.
        Map<String, Optional<Release>> releases = new LinkedHashMap<>();
        List<TaskBasicData> found = new ArrayList<>();
        for (String taskId : taskIds) {
            ReleaseDocuments.releaseIdOf(taskId)
                    .flatMap(releaseId -> releases.computeIfAbsent(releaseId, documents::find))
                    .map(release -> release.getTask(taskId))
                    .map(SqlTaskRepository::basicData)
                    .ifPresent(found::add);
        }
        return found;
    }

    @Override
    public String getTitle(String taskId) {
        return documents.readTask(taskId).getTitle();
    }

    @Override
    public String getType(String taskId) {
        return documents.readTask(taskId).getType().toString();
    }

    @Override
    public TaskStatus getStatus(String taskId) {
        return documents.readTask(taskId).getStatus();
    }

    @Override
    public Map<String, TaskStatus> getTaskStatuses(String releaseId) {
        Map<String, TaskStatus> statuses = new LinkedHashMap<>();
        // The LinkedHashMap keeps the order of getAllTasks.
        documents.read(releaseId).getAllTasks().forEach(task -> statuses.put(task.getId(), task.getStatus()));
        return statuses;
    }

    @Override
    public Set<String> getAllTags(int limitNumber) {
        // DISTINCT with ORDER BY gives sorted unique tags, at most limitNumber of them, and the
        // LinkedHashSet keeps that order.
        return new LinkedHashSet<>(jdbcTemplate.queryForList("SELECT DISTINCT TAG FROM XLR_TASK_TAGS ORDER BY TAG LIMIT ?", String.class, limitNumber));
    }

    @Override
    public Task create(Task task) {
        Release release = task.getRelease();
        // Without a release object, the task is appended at the end of the container whose id is
        // the task's parent id, inside the stored release.
        if (release == null) {
            documents.modify(Ids.releaseIdFrom(task.getId()), stored -> {
                TaskContainer container = ReleaseDocuments.containerIn(stored, Ids.getParentId(task.getId()));
                container.addTask(task, container.getTasks().size());
                return task;
            });
        } else {
            TaskContainer container = task.getContainer();
            // The contains check stops a task already in its container from being added a second
            // time before the release is written.
            if (!container.getTasks().contains(task)) {
                container.addTask(task, container.getTasks().size());
            }
            documents.update(release);
        }
        return task;
    }

    @Override
    public void update(Task task) {
        store(task);
    }

    @Override
    public void updateTasks(Task... tasks) {
        // Identity keys make each release object be written once, however many of the tasks share
        // it. Tasks with no release object are stored one by one.
        Map<Release, Boolean> stored = new IdentityHashMap<>();
        for (Task task : tasks) {
            Release release = task.getRelease();
            if (release == null) {
                store(task);
            } else if (stored.put(release, true) == null) {
                documents.update(release);
            }
        }
    }

    @Override
    public void updateTaskProperties(Task task) {
        store(task);
    }

    @Override
    public void updateTaskStatusLine(String taskId, String statusLine) {
        documents.modify(Ids.releaseIdFrom(taskId), release -> {
            // A task id missing from its release fails with the notFound exception instead of
            // leaving the release unchanged.
            Task task = release.getTask(taskId);
            if (task == null) {
                throw ReleaseDocuments.notFound(taskId);
            }
            task.setStatusLine(statusLine);
            return task;
        });
    }

    @Override
    public void updateTaskAndReleaseFlagStatus(Task task, Release release) {
        documents.update(release);
    }

    @Override
    public Task moveTask(Task original, Task moved, TaskContainer from, TaskContainer to) {
        store(moved);
        return moved;
    }

    @Override
    public void delete(Task task) {
        Release release = task.getRelease();
        if (release == null) {
            documents.modify(Ids.releaseIdFrom(task.getId()), stored -> {
                stored.deleteTask(task);
                return task;
            });
        } else {
            // Deletes only when the release still holds a task with this id, then writes the
            // release either way.
            if (release.getTask(task.getId()) != null) {
                release.deleteTask(task);
            }
            documents.update(release);
        }
    }

    /** Stores the release of the task; a task outside a release replaces the stored task with its id. */
    private void store(Task task) {
        Release release = task.getRelease();
        if (release != null) {
            documents.update(release);
            return;
        }
        documents.modify(Ids.releaseIdFrom(task.getId()), stored -> {
            // The stored task with the same id must exist. It is swapped for the given object at
            // its index in its container, and the given task is pointed at that container, so the
            // written release holds the new object in the old place.
            Task current = stored.getTask(task.getId());
            if (current == null) {
                throw ReleaseDocuments.notFound(task.getId());
            }
            TaskContainer container = current.getContainer();
            container.getTasks().set(container.getTasks().indexOf(current), task);
            task.setContainer(container);
            return task;
        });
    }

    private static TaskBasicData basicData(Task task) {
        return new TaskBasicData(task.getId(), task.getStatus(), task.getStatusLine(), task.getTaskType());
    }
}
