/*
 * Wires ReleaseService, PhaseService, TaskService, TeamService and the release actor onto a real
 * H2 schema, mocking only the listed side collaborators. The event bus appends each published
 * event to the events list, so tests can look for creation and archiving events. Each test first
 * stores a template built by templateData and creates a release from it. The tests then either run
 * that release to completion through the actor, check what creation copied, or drive archiving. An
 * authenticated "alice" is placed in the security context for the services, and it is cleared
 * after each test.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.xlplatform.coc.service.SCMTraceabilityService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.internal.InternalMetadataDecoratorService;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.events.ReleaseArchiveRequestedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseCreatedEvent;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.variables.FolderVariables;
import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.sql.ReleaseDocuments;
import com.torrotro.xlrelease.repository.sql.Sequences;
import com.torrotro.xlrelease.repository.sql.SqlCommentRepository;
import com.torrotro.xlrelease.repository.sql.SqlConfigurationRepository;
import com.torrotro.xlrelease.repository.sql.SqlPhaseRepository;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;
import com.torrotro.xlrelease.repository.sql.SqlSecurityRepository;
import com.torrotro.xlrelease.repository.sql.SqlTaskRepository;
import com.torrotro.xlrelease.repository.sql.SqlTeamRepository;
import com.torrotro.xlrelease.repository.sql.SqlTriggerRepository;
import com.torrotro.xlrelease.security.PermissionChecker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * ReleaseService on H2: a release created from a template, and archiving on request. Collaborators these tests
 * do not depend on (variables, configuration settings, roles, permissions, SCM data) are mocks.
 */
class ReleaseServiceTest {
    /**
     * Collects every event the services publish; tests scan it for specific event types.
     */
    private final List<XLReleaseEvent> events = new ArrayList<>();
    private final SqlReleaseRepository releases;
    private final ReleaseService releaseService;
    /**
     * Runs start and completion through the actor layer, which calls the services above within
     * transactions on the same data source.
     */
    private final ReleaseActorService actor;

    ReleaseServiceTest() {
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        // Unlike the planning setup, this one also runs the security script, which the team and
        // security repositories need.
        new XLReleaseDbInitializer(dataSource, "db/xlr-migrations.sql", "db/xlr-releases.sql", "db/xlr-configuration.sql", "db/xlr-security.sql").run();
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        Sequences sequences = new Sequences(jdbcTemplate);
        SqlConfigurationRepository configurations = new SqlConfigurationRepository(jdbcTemplate, sequences);
        ReleaseDocuments documents = new ReleaseDocuments(jdbcTemplate, sequences, configurations);
        releases = new SqlReleaseRepository(jdbcTemplate, documents);
        XLReleaseEventBus eventBus = new XLReleaseEventBus() {
            @Override
            public void publish(XLReleaseEvent event) {
                events.add(event);
            }
        };
        CiIdService ciIdService = new CiIdService();
        // One ArchivingService instance is shared by TeamService, ReleaseService and TaskService,
        // so all of them see the same archive state.
        ArchivingService archivingService = new ArchivingService(jdbcTemplate, documents, configurations);
        SecuredCis securedCis = new SecuredCis(jdbcTemplate);

        VariableService variables = mock(VariableService.class);
        when(variables.findGlobalVariablesOrEmpty()).thenReturn(new GlobalVariables());
        FolderVariableService folderVariables = mock(FolderVariableService.class);
        when(folderVariables.getAllFromAncestry(anyString())).thenReturn(new FolderVariables());
        InternalMetadataDecoratorService decorators = new InternalMetadataDecoratorService(variables, folderVariables, new ServerConfiguration(), mock(PermissionChecker.class), mock(CalendarService.class));

        CommentService comments = new CommentService(ciIdService, eventBus, new SqlCommentRepository(documents), new SqlTaskRepository(jdbcTemplate, documents));
        ExecutionService execution = new ExecutionService(releases, comments, eventBus);
        PhaseService phases = new PhaseService(ciIdService, releases, new SqlPhaseRepository(documents), eventBus,
                new PhaseRestart(releases, ciIdService, execution, eventBus), decorators, mock(ReleaseActorService.class), XlrConfig.bootConfig());
        // TeamService is real because creating a release sets up its teams; only the team limit
        // enforcer is mocked.
        TeamService teams = new TeamService(new SqlTeamRepository(jdbcTemplate, sequences), releases, archivingService, securedCis, eventBus, ciIdService,
                new SqlSecurityRepository(jdbcTemplate, sequences), mock(TeamLimitEnforcer.class));

        releaseService = new ReleaseService(releases, new SqlTriggerRepository(jdbcTemplate), ciIdService, archivingService, variables, decorators, eventBus,
                new ReleaseSearchService(releases), phases, teams, mock(RoleService.class), mock(PermissionChecker.class), securedCis,
                mock(SCMTraceabilityService.class), mock(ConfigurationService.class));
        // TaskService gets the real ReleaseService here, unlike the planning test, because
        // completing tasks goes through real release reads.
        SqlTaskRepository taskRepository = new SqlTaskRepository(jdbcTemplate, documents);
        TaskService tasks = new TaskService(taskRepository, execution, releaseService, comments, mock(PermissionChecker.class),
                mock(TaskAccessService.class), new TaskTypeConversionService(taskRepository, eventBus), teams, decorators, ciIdService,
                archivingService, eventBus, phases, configurations, XlrConfig.bootConfig(), mock(FolderService.class), variables,
                new ServerConfiguration(), mock(SharedConfigurationService.class), List.of());
        // Four collaborators are passed as null; the start and complete calls in
        // runsAReleaseThroughTheActorLayer run without them.
        actor = new ReleaseActorService(new DataSourceTransactionManager(dataSource), teams, releaseService, phases, tasks, execution,
                null, null, null, variables, releases, ciIdService, eventBus, null);
        // The security context is thread-local, so the login set here must be cleared after each
        // test to keep it from leaking into later tests on the same thread.
        SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated("alice", null, List.of()));
    }

    @AfterEach
    void logout() {
        // Undoes the login from the constructor.
        SecurityContextHolder.clearContext();
    }

    @Test
    void runsAReleaseThroughTheActorLayer() {
        Release template = releaseService.createTemplate(templateData());
        // The variable value is keyed with the placeholder form "${version}".
        Release release = releaseService.createFromTemplate(template.getId(), null, "Release 2.0", "bob", Map.of("${version}", "2.0"),
                List.of(), false, null, null, null);

        // Starting moves the release to IN_PROGRESS and activates its first task, as the next two
        // assertions check.
        Release started = actor.startRelease(release.getId(), User.AUTHENTICATED_USER);

        assertEquals(ReleaseStatus.IN_PROGRESS, started.getStatus());
        List<Task> all = started.getAllTasks();
        assertEquals(TaskStatus.IN_PROGRESS, all.get(0).getStatus());
        // Tasks are taken from the snapshot that startRelease returned and completed in that
        // order; the completed states are then checked on a fresh read.
        for (Task task : all) {
            actor.completeTask(task.getId(), "done");
        }
        Release finished = releases.findById(release.getId());
        assertTrue(finished.getAllTasks().stream().allMatch(task -> task.getStatus() == TaskStatus.COMPLETED));
        assertTrue(finished.getPhases().stream().allMatch(phase -> phase.getStatus() == PhaseStatus.COMPLETED));
        assertEquals(ReleaseStatus.COMPLETED, finished.getStatus());
    }

    @Test
    void createsAReleaseFromATemplate() {
        Release template = releaseService.createTemplate(templateData());
        // Templates are stored with TEMPLATE status, which the last assertion shows is left
        // unchanged by creating a release.
        assertEquals(ReleaseStatus.TEMPLATE, releases.getStatus(template.getId()));

        // ${version} is required at release start: without a value nothing is created.
        assertThrows(IllegalArgumentException.class, () -> releaseService.createFromTemplate(template.getId(), null, "Release 1.0", "bob",
                Map.of(), List.of(), false, null, null, null));
        // Once ${version} has a value, creation succeeds.
        Release release = releaseService.createFromTemplate(template.getId(), null, "Release 1.0", "bob", Map.of("${version}", "1.0"),
                List.of("nightly"), false, null, null, null);

        Release stored = releases.findById(release.getId());
        // The release is stored in the root folder under a new id, while originTemplateId still
        // points back to the template.
        assertTrue(Ids.isInRootFolder(stored.getId()));
        assertNotEquals(template.getId(), stored.getId());
        assertEquals(ReleaseStatus.PLANNED, stored.getStatus());
        assertEquals("Release 1.0", stored.getTitle());
        assertEquals("bob", stored.getOwner());
        assertEquals(template.getId(), stored.getOriginTemplateId());
        // templateData has only "Build"; the second phase, "New Phase", appears in the stored
        // release even though the template data never defined it.
        assertEquals(List.of("Build", "New Phase"), stored.getPhases().stream().map(Phase::getTitle).toList());
        Task deploy = stored.getPhases().get(0).getTasks().get(0);
        // The placeholder stays in the task title as written; its value is kept as the release
        // variable "version".
        assertEquals("Deploy ${version}", deploy.getTitle());
        assertTrue(deploy.getId().startsWith(stored.getId() + "/"));
        assertEquals("1.0", stored.getVariablesByKeys().get("version").getValue());
        // Neither the release nor the template has a due date or a planned duration: the plan of the tasks gives it.
        assertEquals(2 * 3600 * 1000L, stored.getDueDate().getTime() - stored.getScheduledStartDate().getTime());
        // The template's "Template Owner" team stays with the template; the owner joins the release's admin team.
        assertEquals(List.of("Release Admin"), release.getTeams().stream().map(Team::getTeamName).toList());
        // Checked on the object createFromTemplate returned, not on the stored copy.
        assertTrue(release.getAdminTeam().getMembers().contains("bob"));
        // The creation event must carry the stored release's id.
        assertTrue(events.stream().anyMatch(event -> event instanceof ReleaseCreatedEvent created && created.release().getId().equals(stored.getId())));
        assertEquals(ReleaseStatus.TEMPLATE, releases.getStatus(template.getId()));
    }

    @Test
    void archivesAFinishedReleaseOnRequest() {
        Release template = releaseService.createTemplate(templateData());
        // Here the variable key is plain "version" rather than "${version}", and creation still
        // succeeds.
        String releaseId = releaseService.createFromTemplate(template.getId(), null, "Release 2.0", "bob", Map.of("version", "2.0"), List.of(), false, null,
                null, null).getId();
        // A PLANNED release cannot be archived; the request throws before any archive date is set.
        assertThrows(IllegalArgumentException.class, () -> releaseService.requestArchive(releaseId));

        Release release = releases.findById(releaseId);
        // update takes the state before and after the change, so the clone keeps the unmodified
        // release for comparison.
        Release original = CiCloneHelper.cloneCi(release);
        release.setStatus(ReleaseStatus.COMPLETED);
        releases.update(original, release);

        // Bracketing the request between two clock readings checks that the archive date is the
        // moment of the request.
        Date before = new Date();
        releaseService.requestArchive(releaseId);
        Date archiveDate = releases.getCustomArchiveDate(releaseId).get();
        assertTrue(!archiveDate.before(before) && !archiveDate.after(new Date()));
        // The custom archive age is set to zero hours.
        assertEquals(Integer.valueOf(0), releases.findById(releaseId).getCustomArchiveAgeHours());
        assertTrue(events.stream().anyMatch(event -> event instanceof ReleaseArchiveRequestedEvent requested && requested.release().getId().equals(releaseId)));

        // A second request leaves the recorded archive date unchanged.
        releaseService.requestArchive(releaseId);
        assertEquals(archiveDate, releases.getCustomArchiveDate(releaseId).get());
    }

    /**
     * Builds unsaved template content with null ids: one "Build" phase holding one task owned by
     * "alice".
     */
    private static Release templateData() {
        Release data = Type.valueOf(Release.class).getDescriptor().newInstance(null);
        data.setTitle("Deployment");
        Phase phase = Type.valueOf(Phase.class).getDescriptor().newInstance(null);
        phase.setTitle("Build");
        Task deploy = Type.valueOf(Task.class).getDescriptor().newInstance(null);
        deploy.setTitle("Deploy ${version}");
        // 7200 seconds is two hours; with no other dates on the release, this gives the due date
        // minus the start of 2 × 3600 × 1000 = 7,200,000 ms asserted in
        // createsAReleaseFromATemplate.
        deploy.setPlannedDuration(7200);
        deploy.setOwner("alice");
        phase.addTask(deploy, 0);
        data.addPhase(phase, 0);
        return data;
    }
}
