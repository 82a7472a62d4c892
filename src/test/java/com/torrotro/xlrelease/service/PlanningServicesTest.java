/*
 * Exercises phase and task planning against a real H2 schema and the real SQL repositories, wired
 * in the constructor. Every event the services publish is appended to the events list instead of
 * being dispatched. The single test runs one long sequence in which each step builds on the stored
 * state left by the previous one. After each call the helpers re-read the release from the
 * database, so the assertions check what was persisted rather than the objects the services
 * returned.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.internal.InternalMetadataDecoratorService;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.CreatedWithoutTemplate;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.variables.FolderVariables;
import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.sql.ReleaseDocuments;
import com.torrotro.xlrelease.repository.sql.Sequences;
import com.torrotro.xlrelease.repository.sql.SqlCommentRepository;
import com.torrotro.xlrelease.repository.sql.SqlConfigurationRepository;
import com.torrotro.xlrelease.repository.sql.SqlPhaseRepository;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;
import com.torrotro.xlrelease.repository.sql.SqlTaskRepository;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.views.MovementIndexes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Planning a release through PhaseService and TaskService on H2: adding, moving, duplicating,
 * changing the type of and deleting phases and tasks; variables used in titles and descriptions
 * become release variables. Collaborators that planning does not reach are mocks.
 */
class PlanningServicesTest {
    private static final String RELEASE = "Applications/Folder1/Release1";
    private static final String PHASE1 = RELEASE + "/Phase1";

    /**
     * Filled by the anonymous event bus built in the constructor; the test only checks a lower
     * bound on its size at the end.
     */
    private final List<XLReleaseEvent> events = new ArrayList<>();
    private final SqlReleaseRepository releases;
    private final PhaseService phases;
    private final TaskService tasks;

    PlanningServicesTest() {
        // A random database name gives each test instance its own empty in-memory H2 database.
        // DB_CLOSE_DELAY=-1 keeps that database alive between the short-lived connections
        // DriverManagerDataSource opens.
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        // The schema scripts must run before any repository touches the tables.
        new XLReleaseDbInitializer(dataSource, "db/xlr-migrations.sql", "db/xlr-releases.sql", "db/xlr-configuration.sql").run();
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        Sequences sequences = new Sequences(jdbcTemplate);
        SqlConfigurationRepository configurations = new SqlConfigurationRepository(jdbcTemplate, sequences);
        ReleaseDocuments documents = new ReleaseDocuments(jdbcTemplate, sequences, configurations);
        releases = new SqlReleaseRepository(jdbcTemplate, documents);
        SqlTaskRepository taskRepository = new SqlTaskRepository(jdbcTemplate, documents);
        // Overriding publish records events in memory, so the services never reach real listeners.
        XLReleaseEventBus eventBus = new XLReleaseEventBus() {
            @Override
            public void publish(XLReleaseEvent event) {
                events.add(event);
            }
        };
        CiIdService ciIdService = new CiIdService();
        CommentService comments = new CommentService(ciIdService, eventBus, new SqlCommentRepository(documents), taskRepository);
        ExecutionService execution = new ExecutionService(releases, comments, eventBus);
        XlrConfig xlrConfig = XlrConfig.bootConfig();

        // The variable mocks return empty global and folder variable sets, so the decorator finds
        // nothing beyond the release's own variables.
        VariableService variables = mock(VariableService.class);
        when(variables.findGlobalVariablesOrEmpty()).thenReturn(new GlobalVariables());
        FolderVariableService folderVariables = mock(FolderVariableService.class);
        when(folderVariables.getAllFromAncestry(anyString())).thenReturn(new FolderVariables());
        ServerConfiguration serverConfiguration = new ServerConfiguration();
        InternalMetadataDecoratorService decorators = new InternalMetadataDecoratorService(variables, folderVariables, serverConfiguration, mock(PermissionChecker.class), mock(CalendarService.class));

        phases = new PhaseService(ciIdService, releases, new SqlPhaseRepository(documents), eventBus,
                new PhaseRestart(releases, ciIdService, execution, eventBus), decorators, mock(ReleaseActorService.class), xlrConfig);
        // TaskService reads the release to move and copy tasks in through ReleaseService.findById.
        ReleaseService releaseService = mock(ReleaseService.class);
        // Delegating to the real repository means each task move or copy sees the release as
        // currently stored, not a stale snapshot.
        when(releaseService.findById(anyString())).thenAnswer(invocation -> releases.findById(invocation.<String>getArgument(0)));
        tasks = new TaskService(taskRepository, execution, releaseService, comments, mock(PermissionChecker.class),
                mock(TaskAccessService.class), new TaskTypeConversionService(taskRepository, eventBus), mock(TeamService.class), decorators,
                ciIdService, mock(ArchivingService.class), eventBus, phases, configurations, xlrConfig, mock(FolderService.class),
                variables, serverConfiguration, mock(SharedConfigurationService.class), List.of());

        // Seeds a PLANNED release whose only phase, "Build", sits at index 0 and has no tasks; the
        // test relies on PHASE1 being first.
        Release release = create(Release.class, RELEASE);
        release.setTitle("Release");
        release.setStatus(ReleaseStatus.PLANNED);
        Phase phase = create(Phase.class, PHASE1);
        phase.setTitle("Build");
        release.addPhase(phase, 0);
        releases.create(release, new CreatedWithoutTemplate());
    }

    @Test
    void phasesAndTasksArePlanned() {
        // With no index given, the new phase lands after PHASE1, giving the order [PHASE1,
        // deploy].
        Phase deploy = phases.create(RELEASE);
        assertEquals(List.of(PHASE1, deploy.getId()), phaseIds());

        // A null id leaves id assignment to tasks.create.
        Task template = create(Task.class, null);
        template.setTitle("Deploy ${version}");
        template.setDescription("To ${environment}");
        Task deployTask = tasks.create(PHASE1, template);
        Release release = read();
        // The two placeholders, ${version} in the title and ${environment} in the description,
        // each become a release variable; sorting makes the comparison independent of the stored
        // order.
        assertEquals(List.of("environment", "version"), release.getVariables().stream().map(Variable::getKey).sorted().toList());

        Task check = create(Task.class, null);
        check.setTitle("Check");
        String checkId = tasks.create(PHASE1, check).getId();
        assertEquals(List.of(deployTask.getId(), checkId), taskIds(PHASE1));

        // Moves the task at index 1 of PHASE1 ("Check") to index 0 of the deploy phase, leaving
        // only the deploy task behind.
        tasks.moveTask(move(PHASE1, 1, deploy.getId(), 0));
        assertEquals(List.of(deployTask.getId()), taskIds(PHASE1));
        assertEquals(1, read().getPhase(deploy.getId()).getTasks().size());
        // The moved task's id is read back from the stored release instead of reusing checkId.
        String movedCheckId = read().getPhase(deploy.getId()).getTasks().get(0).getId();

        // The copy is stored directly after its original in the same phase, with " copy" appended
        // to the title.
        Task duplicate = tasks.duplicateTask(movedCheckId);
        assertEquals(List.of(movedCheckId, duplicate.getId()), taskIds(deploy.getId()));
        assertEquals("Check copy", read().getTask(duplicate.getId()).getTitle());

        // Converting to GateTask keeps the task's id and title, as the next assertions check on
        // the stored task.
        Task gate = tasks.changeTaskType(duplicate.getId(), Type.valueOf(GateTask.class));
        Task stored = read().getTask(duplicate.getId());
        assertTrue(stored instanceof GateTask);
        assertEquals("Check copy", stored.getTitle());
        assertEquals(gate.getId(), stored.getId());

        tasks.delete(gate.getId());
        assertEquals(List.of(movedCheckId), taskIds(deploy.getId()));

        // The duplicated phase is appended last and carries the one task left in the deploy phase;
        // its origin id stays null.
        Phase copy = phases.duplicatePhase(deploy.getId());
        assertEquals(List.of(PHASE1, deploy.getId(), copy.getId()), phaseIds());
        assertEquals(1, read().getPhase(copy.getId()).getTasks().size());
        assertNull(read().getPhase(copy.getId()).getOriginId());

        // Moves the phase at index 2 (the copy) to index 0, so the order becomes [copy, PHASE1,
        // deploy]; both containers are the release because phases live directly in it.
        phases.movePhase(read(), move(RELEASE, 2, RELEASE, 0));
        assertEquals(List.of(copy.getId(), PHASE1, deploy.getId()), phaseIds());

        String copiedTaskId = read().getPhase(copy.getId()).getTasks().get(0).getId();
        // The copied task's id is captured first because deleting the phase also removes its
        // tasks, which the next assertion confirms through findById throwing.
        phases.delete(copy.getId());
        assertEquals(List.of(PHASE1, deploy.getId()), phaseIds());
        assertThrows(RuntimeException.class, () -> tasks.findById(copiedTaskId));
        // Only a lower bound: each planning call above is expected to publish, but the exact count
        // is not pinned.
        assertTrue(events.size() >= 9);
    }

    /**
     * Reads fresh from the database on every call, so the helpers below always reflect the latest
     * stored state.
     */
    private Release read() {
        return releases.findById(RELEASE);
    }

    private List<String> phaseIds() {
        return read().getPhases().stream().map(Phase::getId).toList();
    }

    private List<String> taskIds(String phaseId) {
        return read().getPhase(phaseId).getTasks().stream().map(Task::getId).toList();
    }

    /**
     * Builds the origin and target pair that both task and phase moves take; indexes are
     * zero-based positions in the container's list.
     */
    private static MovementIndexes move(String originContainerId, int originIndex, String targetContainerId, int targetIndex) {
        MovementIndexes indexes = new MovementIndexes();
        indexes.setOriginContainerId(originContainerId);
        indexes.setOriginIndex(originIndex);
        indexes.setTargetContainerId(targetContainerId);
        indexes.setTargetIndex(targetIndex);
        return indexes;
    }

    /**
     * Instantiates a domain object through its type descriptor; a null id leaves the id to be
     * assigned when it is stored.
     */
    private static <T extends ConfigurationItem> T create(Class<T> type, String id) {
        return Type.valueOf(type).getDescriptor().newInstance(id);
    }
}
