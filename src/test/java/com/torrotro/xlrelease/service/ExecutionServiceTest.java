/*
 * Runs ExecutionService, PhaseRestart and CommentService over SQL repositories on a fresh H2
 * database, with an event bus that records what is published. Each test starts from one planned
 * release: phase Build holds Task1 and Task2, and phase Deploy holds Task3, all owned by admin.
 * The tests drive status changes and re-read the release from the database after each step through
 * read, so every assertion sees stored state rather than an object held in memory. One test walks
 * tasks through completion, failure and retry to a completed release. The other restarts a phase,
 * resumes the release and aborts it.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.CreatedWithoutTemplate;
import com.torrotro.xlrelease.domain.events.ReleaseUpdatedEvent;
import com.torrotro.xlrelease.domain.events.TaskUpdatedEvent;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.repository.sql.ReleaseDocuments;
import com.torrotro.xlrelease.repository.sql.Sequences;
import com.torrotro.xlrelease.repository.sql.SqlCommentRepository;
import com.torrotro.xlrelease.repository.sql.SqlConfigurationRepository;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;
import com.torrotro.xlrelease.repository.sql.SqlTaskRepository;
import com.torrotro.xlrelease.user.User;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExecutionServiceTest {
    private static final String RELEASE = "Applications/Folder1/Release1";
    private static final String PHASE1 = RELEASE + "/Phase1";
    private static final String PHASE2 = RELEASE + "/Phase2";

    /**
     * The list fills in publish order. The first test clears it before its last step so that only
     * that step's events are counted.
     */
    private final List<XLReleaseEvent> events = new ArrayList<>();
    private final SqlReleaseRepository releases;
    private final ExecutionService execution;
    private final PhaseRestart phaseRestart;

    ExecutionServiceTest() {
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        new XLReleaseDbInitializer(dataSource, "db/xlr-migrations.sql", "db/xlr-releases.sql", "db/xlr-configuration.sql").run();
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        Sequences sequences = new Sequences(jdbcTemplate);
        // One ReleaseDocuments instance feeds the release, comment and task repositories, so all
        // three work over the same stored documents.
        ReleaseDocuments documents = new ReleaseDocuments(jdbcTemplate, sequences, new SqlConfigurationRepository(jdbcTemplate, sequences));
        releases = new SqlReleaseRepository(jdbcTemplate, documents);
        XLReleaseEventBus eventBus = new XLReleaseEventBus() {
            @Override
            public void publish(XLReleaseEvent event) {
                events.add(event);
            }
        };
        // The same CiIdService is shared by the comment service and the phase restart.
        CiIdService ciIdService = new CiIdService();
        CommentService comments = new CommentService(ciIdService, eventBus, new SqlCommentRepository(documents), new SqlTaskRepository(jdbcTemplate, documents));
        execution = new ExecutionService(releases, comments, eventBus);
        // PhaseRestart needs the execution service, so it is built after it.
        phaseRestart = new PhaseRestart(releases, ciIdService, execution, eventBus);
        // Each test instance stores its planned release before the test method runs.
        releases.create(plannedRelease(), new CreatedWithoutTemplate());
    }

    @Test
    void tasksRunOneAfterTheOtherUntilTheReleaseCompletes() {
        // Starting moves the release, Phase1 and its first task to IN_PROGRESS, while Task2 and
        // Task3 stay PLANNED. A second start of the running release throws IllegalStateException.
        execution.startRelease(RELEASE);
        assertStatuses(ReleaseStatus.IN_PROGRESS, PhaseStatus.IN_PROGRESS, TaskStatus.IN_PROGRESS, TaskStatus.PLANNED, TaskStatus.PLANNED);
        assertThrows(IllegalStateException.class, () -> execution.startRelease(RELEASE));

        // Task3, in the not yet active Deploy phase, can be skipped ahead of time. Every call here
        // gets a freshly read release.
        execution.markTaskAsDone(read(), TaskStatus.SKIPPED_IN_ADVANCE, PHASE2 + "/Task3", null, User.AUTHENTICATED_USER);
        // Completing Task1 with a comment starts Task2 and stores the comment on Task1.
        execution.markTaskAsDone(read(), TaskStatus.COMPLETED, PHASE1 + "/Task1", "Done", User.AUTHENTICATED_USER);
        assertStatuses(ReleaseStatus.IN_PROGRESS, PhaseStatus.IN_PROGRESS, TaskStatus.COMPLETED, TaskStatus.IN_PROGRESS, TaskStatus.SKIPPED_IN_ADVANCE);
        assertEquals("Done", read().getTask(PHASE1 + "/Task1").getComments().get(0).getText());

        // A failed task fails its phase and the release too.
        execution.fail(read().getTask(PHASE1 + "/Task2"), "Broken", User.AUTHENTICATED_USER);
        assertStatuses(ReleaseStatus.FAILED, PhaseStatus.FAILED, TaskStatus.COMPLETED, TaskStatus.FAILED, TaskStatus.SKIPPED_IN_ADVANCE);

        // Retry puts the task, phase and release back to IN_PROGRESS, and the task keeps the
        // failure in its count: 1 after one failure.
        execution.retry(read().getTask(PHASE1 + "/Task2"), "Again");
        assertStatuses(ReleaseStatus.IN_PROGRESS, PhaseStatus.IN_PROGRESS, TaskStatus.COMPLETED, TaskStatus.IN_PROGRESS, TaskStatus.SKIPPED_IN_ADVANCE);
        assertEquals(1, read().getTask(PHASE1 + "/Task2").getFailuresCount());

        events.clear();
        // Completing the last task of Phase1 ends the release. Task3, skipped in advance, turns
        // SKIPPED, Deploy completes with no task to run, and the release gets an end date. Two
        // tasks, Task2 and Task3, change status in this step, and the test expects two
        // TaskUpdatedEvent.
        execution.markTaskAsDone(read(), TaskStatus.COMPLETED, PHASE1 + "/Task2", null, User.AUTHENTICATED_USER);
        Release release = read();
        assertStatuses(ReleaseStatus.COMPLETED, PhaseStatus.COMPLETED, TaskStatus.COMPLETED, TaskStatus.COMPLETED, TaskStatus.SKIPPED);
        assertEquals(PhaseStatus.COMPLETED, release.getPhase(PHASE2).getStatus());
        assertTrue(release.getEndDate() != null);
        assertEquals(2, events.stream().filter(TaskUpdatedEvent.class::isInstance).count());
        // Among the events there must be a ReleaseUpdatedEvent whose updated release is COMPLETED.
        assertTrue(events.stream().anyMatch(event -> event instanceof ReleaseUpdatedEvent updated && updated.updated().getStatus() == ReleaseStatus.COMPLETED));
    }

    @Test
    void restartingAPhasePausesTheReleaseUntilItIsResumedAndAbortingEndsIt() {
        execution.startRelease(RELEASE);
        execution.markTaskAsDone(read(), TaskStatus.COMPLETED, PHASE1 + "/Task1", null, User.AUTHENTICATED_USER);

        // Restarts Phase1 from Task2 on the latest phase version; the result lists Phase1 as the
        // phase to restore.
        PhaseRestart.RestartPhaseResult result = phaseRestart.restartPhases(RELEASE, PHASE1, PHASE1 + "/Task2", PhaseVersion.LATEST, false, null);
        assertEquals(List.of(PHASE1), result.phaseIdsToRestore());
        Release release = read();
        assertEquals(ReleaseStatus.PAUSED, release.getStatus());
        // There are now three phases: the original Phase1, its copy at index 1, then Deploy. The
        // copy names Phase1 as its origin.
        assertEquals(3, release.getPhases().size());
        Phase copy = release.getPhases().get(1);
        assertEquals(PHASE1, copy.getOriginId());
        // The original Phase1 and its open Task2 are skipped. In the copy, Task1, which comes
        // before the restart task Task2, is marked to be skipped in advance.
        assertEquals(PhaseStatus.SKIPPED, release.getPhase(PHASE1).getStatus());
        assertEquals(TaskStatus.SKIPPED, release.getTask(PHASE1 + "/Task2").getStatus());
        assertEquals(TaskStatus.SKIPPED_IN_ADVANCE, copy.getTasks().get(0).getStatus());

        // Resuming turns the copy's Task1 to SKIPPED and starts its Task2.
        execution.resume(RELEASE);
        copy = read().getPhases().get(1);
        assertEquals(ReleaseStatus.IN_PROGRESS, read().getStatus());
        assertEquals(List.of(TaskStatus.SKIPPED, TaskStatus.IN_PROGRESS), copy.getTasks().stream().map(Task::getStatus).toList());

        // Abort stores the comment and aborts both the running copy of Task2 and the Deploy phase.
        // A resume afterwards throws IllegalArgumentException.
        execution.abortRelease(RELEASE, "Not needed");
        release = read();
        assertEquals(ReleaseStatus.ABORTED, release.getStatus());
        assertEquals("Not needed", release.getAbortComment());
        assertEquals(TaskStatus.ABORTED, release.getPhases().get(1).getTasks().get(1).getStatus());
        assertEquals(PhaseStatus.ABORTED, release.getPhase(PHASE2).getStatus());
        assertThrows(IllegalArgumentException.class, () -> execution.resume(RELEASE));
    }

    /**
     * Always reads the stored release, never a cached object.
     */
    private Release read() {
        return releases.findById(RELEASE);
    }

    /**
     * Expects exactly three tasks across all phases, in the order Task1, Task2, Task3, so it only
     * fits before a phase restart adds copies.
     */
    private void assertStatuses(ReleaseStatus releaseStatus, PhaseStatus phase1Status, TaskStatus task1, TaskStatus task2, TaskStatus task3) {
        Release release = read();
        assertEquals(releaseStatus, release.getStatus());
        assertEquals(phase1Status, release.getPhase(PHASE1).getStatus());
        assertEquals(List.of(task1, task2, task3), release.getAllTasks().stream().map(Task::getStatus).toList());
    }

    /**
     * The release is built in memory only; the constructor stores it through releases.create.
     */
    private static Release plannedRelease() {
        Release release = create(Release.class, RELEASE);
        release.setTitle("Release");
        release.setStatus(ReleaseStatus.PLANNED);
        release.addPhase(phase(PHASE1, "Build", "Task1", "Task2"), 0);
        release.addPhase(phase(PHASE2, "Deploy", "Task3"), 1);
        return release;
    }

    private static Phase phase(String id, String title, String... tasks) {
        Phase phase = create(Phase.class, id);
        phase.setTitle(title);
        for (String name : tasks) {
            Task task = create(Task.class, id + "/" + name);
            task.setTitle(name);
            task.setOwner("admin");
            // Each task is appended at the current end, so tasks keep the order given.
            phase.addTask(task, phase.getTasks().size());
        }
        return phase;
    }

    private static <T extends ConfigurationItem> T create(Class<T> type, String id) {
        return Type.valueOf(type).getDescriptor().newInstance(id);
    }
}
