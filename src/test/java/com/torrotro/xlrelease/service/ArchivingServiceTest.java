/*
 * Exercises ArchivingService against an H2 database whose archive tables are filled by hand. store
 * writes a release's summary columns, its JSON content and its tags with plain SQL, and the
 * service reads them back. PARENT and CHILD are stored as archived releases. LIVE is either left
 * out entirely or, in the dependency test, inserted only as a live release document. The checks
 * cover existence by id and by name, reading releases, tasks and attachments, the summary columns,
 * sub-releases found through the task a release was started from, and tag listing with a limit.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseKind;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.repository.ReleaseInformation;
import com.torrotro.xlrelease.repository.sql.CiJsonStorage;
import com.torrotro.xlrelease.repository.sql.ReleaseDocuments;
import com.torrotro.xlrelease.repository.sql.Sequences;
import com.torrotro.xlrelease.repository.sql.SqlConfigurationRepository;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ArchivingServiceTest {
    private static final String PARENT = "Applications/Folder1/Release1";
    private static final String CHILD = "Applications/Folder1/Release2";
    /**
     * LIVE sits directly under Applications, outside Folder1, and is never written to the archive
     * tables.
     */
    private static final String LIVE = "Applications/Release3";

    private final JdbcTemplate jdbcTemplate;
    private final ReleaseDocuments documents;
    private final ArchivingService archive;

    ArchivingServiceTest() {
        // A random database name keeps each test instance separate, and DB_CLOSE_DELAY=-1 keeps
        // the in-memory database alive between the connections the data source opens.
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        new XLReleaseDbInitializer(dataSource, "db/xlr-migrations.sql", "db/xlr-releases.sql", "db/xlr-configuration.sql").run();
        jdbcTemplate = new JdbcTemplate(dataSource);
        Sequences sequences = new Sequences(jdbcTemplate);
        SqlConfigurationRepository configurations = new SqlConfigurationRepository(jdbcTemplate, sequences);
        documents = new ReleaseDocuments(jdbcTemplate, sequences, configurations);
        // The service shares the template, documents and configuration repository, so it works
        // over both the archive tables and the live release documents in the same database.
        archive = new ArchivingService(jdbcTemplate, documents, configurations);
    }

    @Test
    void archivedReleasesTheirTasksAttachmentsAndSummariesAreRead() {
        // The parent carries one task, one attachment and one team, and store serializes all of
        // them into its archived content.
        Release parent = release(PARENT, "Parent");
        Task task = task(parent, Task.class);
        Attachment attachment = create(Attachment.class, PARENT + "/Attachment1");
        parent.getAttachments().add(attachment);
        Team team = create(Team.class, PARENT + "/Team1");
        team.setTeamName("Release Admin");
        parent.addTeam(team);
        // PARENT gets uid 1 with two tags. CHILD then gets uid 2, the tag web again, and the
        // parent's task as the task it was started from.
        store(parent, 1, List.of("web", "api"), null);
        store(release(CHILD, "Child"), 2, List.of("web"), task.getId());

        assertTrue(archive.exists(PARENT));
        assertTrue(archive.exists(task.getId()));
        // An id inside an archived release that names no stored task is not found, and neither is
        // a release that was never archived.
        assertFalse(archive.exists(PARENT + "/Phase1/Task9"));
        assertFalse(archive.exists(LIVE));
        // existsByName is expected to match the whole name: Release2 is found, while Release, a
        // prefix of both stored names, is not.
        assertTrue(archive.existsByName("Release2"));
        assertFalse(archive.existsByName("Release"));

        // The release comes back with isArchived true and with the CI_UID column, 1, as its ciUid.
        Release read = archive.getRelease(PARENT);
        assertTrue(read.isArchived());
        assertEquals(1, read.getCiUid());
        assertEquals(List.of("Release Admin"), read.getTeams().stream().map(Team::getTeamName).toList());
        assertTrue(archive.getTask(task.getId()).getRelease().isArchived());
        assertTrue(archive.attachmentExists(attachment.getId()));
        assertEquals(attachment.getId(), archive.getAttachment(attachment.getId()).getId());
        assertFalse(archive.attachmentExists(PARENT + "/Attachment2"));
        // Reading anything that is not archived throws NotFoundException instead of returning
        // null.
        assertThrows(NotFoundException.class, () -> archive.getRelease(LIVE));
        assertThrows(NotFoundException.class, () -> archive.getTask(PARENT + "/Phase1/Task9"));

        // These values come from CHILD's summary columns as store wrote them: status COMPLETED,
        // title Child, kind RELEASE.
        assertEquals(ReleaseStatus.COMPLETED, archive.getReleaseStatus(CHILD));
        assertEquals("Child", archive.getReleaseTitle(CHILD));
        assertThrows(NotFoundException.class, () -> archive.getReleaseTitle(LIVE));
        assertEquals(new ReleaseInformation(CHILD, "Child", ReleaseStatus.COMPLETED, ReleaseKind.RELEASE), archive.getReleaseInformation(CHILD).get());
        // A missing release gives an empty Optional here rather than an exception.
        assertTrue(archive.getReleaseInformation(LIVE).isEmpty());
        // CHILD counts as a sub-release of PARENT because its STARTED_FROM_TASK_ID is PARENT's
        // Task1.
        assertEquals(List.of(CHILD), archive.findSubReleases(PARENT).stream().map(sub -> sub.id()).toList());
        // web is stored for both uids yet appears once. With a limit of 1, the test expects api,
        // the first tag in alphabetical order.
        assertEquals(Set.of("api", "web"), archive.getAllTags(10));
        assertEquals(List.of("api"), List.copyOf(archive.getAllTags(1)));
    }

    @Test
    void theTargetsOfDependenciesAreFoundInLiveAndArchivedReleases() {
        // The live release goes only into the live documents through insert, never through store.
        Release live = release(LIVE, "Live");
        Task liveTask = task(live, Task.class);
        documents.insert(live);
        Release child = release(CHILD, "Child");
        Task archivedTask = task(child, Task.class);
        store(child, 2, List.of(), null);

        Release parent = release(PARENT, "Parent");
        GateTask gate = task(parent, GateTask.class);
        // The gate depends on one live task and one archived task, numbered 1 and 2 so that the
        // list order can be checked.
        dependency(gate, liveTask, 1);
        dependency(gate, archivedTask, 2);
        store(parent, 1, List.of(), null);

        // Reading the gate from the archive must resolve each dependency's target wherever that
        // task is stored, in the order the dependencies were added.
        List<Dependency> dependencies = ((GateTask) archive.getTask(gate.getId())).getDependencies();
        assertEquals(List.of(liveTask.getId(), archivedTask.getId()), dependencies.stream().map(dependency -> dependency.getTarget().getId()).toList());
    }

    /**
     * Writes the archive row directly. uid must differ on every call because tags are keyed by
     * RELEASE_UID, not by release id. FOLDER_ID comes from findFolderId, and CONTENT is the whole
     * release as JSON, phases and tasks included. An empty tag list writes no tag rows.
     */
    private void store(Release release, int uid, List<String> tags, String startedFromTaskId) {
        jdbcTemplate.update("INSERT INTO XLR_ARCHIVED_RELEASES (RELEASE_ID, CI_UID, FOLDER_ID, TITLE, STATUS, KIND, STARTED_FROM_TASK_ID, CONTENT) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", release.getId(), uid, release.findFolderId(), release.getTitle(), release.getStatus().name(),
                release.getKind().name(), startedFromTaskId, CiJsonStorage.toJson(release));
        tags.forEach(tag -> jdbcTemplate.update("INSERT INTO XLR_ARCHIVED_RELEASE_TAGS (RELEASE_UID, TAG) VALUES (?, ?)", uid, tag));
    }

    private static Release release(String id, String title) {
        Release release = create(Release.class, id);
        release.setTitle(title);
        // Every release built here is COMPLETED, the status the summary checks expect to read
        // back.
        release.setStatus(ReleaseStatus.COMPLETED);
        Phase phase = create(Phase.class, id + "/Phase1");
        phase.setTitle("Phase");
        release.addPhase(phase, 0);
        return release;
    }

    private static <T extends Task> T task(Release release, Class<T> type) {
        // Always uses the first phase and the id Task1, so calling this twice on one release would
        // repeat the id.
        Phase phase = release.getPhases().get(0);
        T task = create(type, phase.getId() + "/Task1");
        task.setTitle("Task");
        phase.addTask(task, 0);
        return task;
    }

    private static void dependency(GateTask gate, Task target, int number) {
        Dependency dependency = create(Dependency.class, gate.getId() + "/Dependency" + number);
        // Both the target id and the target object are set on the dependency.
        dependency.setTargetId(target.getId());
        dependency.setTarget(target);
        gate.getDependencies().add(dependency);
    }

    private static <T extends ConfigurationItem> T create(Class<T> type, String id) {
        return Type.valueOf(type).getDescriptor().newInstance(id);
    }
}
