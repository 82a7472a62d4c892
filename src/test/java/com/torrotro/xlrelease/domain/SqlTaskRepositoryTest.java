/*
 * Checks that the SQL task repository reads tasks out of their stored release and writes task
 * changes back into it, using a database seeded with a fixture release. Each test first stores the
 * fixture. Before each write call, the test changes the in-memory release, phase or task to match,
 * and only then calls create, update, moveTask or delete. Every lookup uses a path id below the
 * release id.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.repository.query.TaskBasicData;
import com.torrotro.xlrelease.repository.sql.SqlTaskRepository;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SqlTaskRepositoryTest {
    private static final String PHASE1 = ReleaseFixture.ID + "/Phase1";
    /**
     * The gate is a task nested inside Task7 of the second phase, so lookups must handle tasks
     * below tasks, not only tasks directly in a phase.
     */
    private static final String GATE = ReleaseFixture.ID + "/Phase2/Task7/Task8";

    private final ReleaseDatabase database = new ReleaseDatabase();
    /**
     * The repository uses the same JDBC template and document store that the database seeds, so
     * what storeFixture writes is what the repository reads.
     */
    private final SqlTaskRepository repository = new SqlTaskRepository(database.jdbcTemplate, database.documents);

    @Test
    void tasksAreReadFromTheirRelease() {
        database.storeFixture(ReleaseFixture.ID);

        GateTask gate = repository.findById(GATE);
        assertEquals("Gate", gate.getTitle());
        // Checks identity, not equality: the phase the task reports is the very phase object of
        // its loaded release, and index 1 is the second phase, which holds the gate.
        assertSame(gate.getRelease().getPhase(1), gate.getPhase());
        assertTrue(repository.exists(GATE));
        assertFalse(repository.exists(PHASE1 + "/Task99"));
        // An id under a release that was never stored is reported as absent rather than raising an
        // error.
        assertFalse(repository.exists("Applications/Release9/Phase1/Task1"));
        // Where exists answers false for a missing task, findById throws NotFoundException instead
        // of returning null.
        assertThrows(NotFoundException.class, () -> repository.findById(PHASE1 + "/Task99"));
        assertEquals("xlrelease.GateTask", repository.getType(GATE));
        assertEquals(TaskStatus.PLANNED, repository.getStatus(GATE));
        assertEquals(9, repository.getTaskStatuses(ReleaseFixture.ID).size());

        TaskBasicData data = repository.findTaskBasicData(GATE);
        assertTrue(data.taskType().instanceOf(Type.valueOf(GateTask.class)));
        // Three ids go in and two come out: the missing Task99 is dropped, and the others keep the
        // order in which they were asked for.
        assertEquals(List.of(GATE, PHASE1 + "/Task1"), repository.findTasksBasicData(List.of(GATE, PHASE1 + "/Task99", PHASE1 + "/Task1")).stream()
                .map(TaskBasicData::taskId).toList());
    }

    @Test
    void taskChangesMadeInTheReleaseAreStored() {
        database.storeFixture(ReleaseFixture.ID);
        Task review = repository.findById(PHASE1 + "/Task1");
        review.setTitle("Check");
        review.setTags(List.of("manual"));
        repository.update(review);
        assertEquals("Check", repository.getTitle(PHASE1 + "/Task1"));
        // The tag set read back across stored tasks holds only the one new tag.
        assertEquals(Set.of("manual"), repository.getAllTags(10));

        Task added = ReleaseFixture.create(Task.class, PHASE1 + "/Task10");
        added.setTitle("Added");
        // The new task is put at index 0 of its phase before create, so reloading any task of that
        // phase shows Task10 first.
        review.getPhase().addTask(added, 0);
        repository.create(added);
        assertEquals(PHASE1 + "/Task10", repository.<Task>findById(PHASE1 + "/Task1").getPhase().getTask(0).getId());

        repository.updateTaskStatusLine(PHASE1 + "/Task10", "Half way");
        assertEquals("Half way", repository.findTaskBasicData(PHASE1 + "/Task10").statusLine());

        Task moved = repository.findById(PHASE1 + "/Task10");
        Phase from = moved.getPhase();
        Phase to = moved.getRelease().getPhase(1);
        // A move is made in memory first, by taking the task out of its old phase and inserting it
        // into the new one; moveTask then stores that state.
        from.getTasks().remove(moved);
        to.addTask(moved, 0);
        repository.moveTask(moved, moved, from, to);
        // The id still reads Phase1/Task10 after the move, yet the loaded task now sits in Phase2,
        // so moving keeps the task's id.
        assertEquals(ReleaseFixture.ID + "/Phase2", repository.<Task>findById(PHASE1 + "/Task10").getPhase().getId());

        Task deleted = repository.findById(PHASE1 + "/Task2");
        // The task is removed from its release before the repository delete.
        deleted.getRelease().deleteTask(deleted);
        repository.delete(deleted);
        assertFalse(repository.exists(PHASE1 + "/Task2"));

        // A task built from scratch with an existing id replaces the stored one when passed to
        // update; because it carries no status line, the status line reads back as null.
        Task detached = ReleaseFixture.create(Task.class, PHASE1 + "/Task3");
        detached.setTitle("Replaced");
        repository.update(detached);
        assertEquals("Replaced", repository.getTitle(PHASE1 + "/Task3"));
        assertNull(repository.findTaskBasicData(PHASE1 + "/Task3").statusLine());
    }
}
