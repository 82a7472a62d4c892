/*
 * Tests SqlReleaseRepository on whole releases in a fresh database: storing the fixture tree,
 * reading and updating it, and the single-field lookups. It also covers deleting, searching by
 * folder, status, title and root, sub-releases, tags, and dependencies that point into other
 * releases. Some tests create releases through the repository; others store fixtures directly
 * through ReleaseDocuments and then work on them through the repository.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.domain.events.CreatedWithoutTemplate;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.variables.PasswordStringVariable;
import com.torrotro.xlrelease.repository.Page;
import com.torrotro.xlrelease.repository.ReleaseSearchByParams;
import com.torrotro.xlrelease.repository.query.ReleaseBasicDataExt;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static com.torrotro.xlrelease.repository.ReleaseSearchByParams.byParent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SqlReleaseRepositoryTest {
    private final ReleaseDatabase database = new ReleaseDatabase();
    private final SqlReleaseRepository repository = new SqlReleaseRepository(database.jdbcTemplate, database.documents);

    @Test
    void aReleaseIsStoredWholeReadUpdatedAndDeleted() {
        // Create is given a CreatedWithoutTemplate event and returns the stored release with its
        // uid set.
        Release release = repository.create(ReleaseFixture.release(), new CreatedWithoutTemplate());
        String id = ReleaseFixture.ID;
        assertEquals(release.getCiUid(), repository.getUid(id).get());
        // The raw stored content must not hold the password in clear.
        assertFalse(database.jdbcTemplate.queryForObject("SELECT CONTENT FROM XLR_RELEASES", String.class).contains("s3cret"));

        // The read rebuilds the whole tree: phases, comments, typed nested tasks, the decrypted
        // password value and the phase-to-release back-link.
        Release read = repository.findById(id);
        assertEquals("Release ${version}", read.getTitle());
        assertEquals(List.of("Build", "Deploy"), read.getPhases().stream().map(Phase::getTitle).toList());
        assertEquals("Looks good", read.getTask(id + "/Phase1/Task1").getComments().get(0).getText());
        assertInstanceOf(GateTask.class, read.getTask(id + "/Phase2/Task7/Task8"));
        assertEquals("s3cret", ((PasswordStringVariable) read.getVariablesByKeys().get("secret")).getValue());
        assertSame(read, read.getPhase(1).getRelease());
        assertEquals(ReleaseStatus.PLANNED, repository.getStatus(id));
        assertFalse(repository.isTemplate(id));

        read.setTitle("Renamed");
        read.setStatus(ReleaseStatus.TEMPLATE);
        // The update is called with null as its first argument; the new title and TEMPLATE status
        // are then seen by every lookup.
        repository.update(null, read);
        assertEquals("Renamed", repository.getTitle(id));
        assertTrue(repository.isTemplate(id));
        assertEquals("Renamed", repository.getReleaseInformation(id).get().title());
        // The custom archive date is an empty Optional until set, then returns the stored date.
        assertTrue(repository.getCustomArchiveDate(id).isEmpty());
        repository.setCustomArchiveDate(id, new Date(1_000L));
        assertEquals(new Date(1_000L), repository.getCustomArchiveDate(id).get());
        // The short last segment "Release1" resolves to the full stored id.
        assertEquals(id, repository.getFullId("Release1"));

        repository.delete(id);
        assertFalse(repository.exists(id));
        assertTrue(repository.getUid(id).isEmpty());
        assertThrows(NotFoundException.class, () -> repository.findById(id));
        assertThrows(NotFoundException.class, () -> repository.getTitle(id));
        assertThrows(NotFoundException.class, () -> repository.getFullId("Release1"));
        // The fixture is inserted again under the deleted id, so create then meets an id that is
        // already stored and throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> repository.create(database.storeFixture(id), null));
    }

    @Test
    void releasesAreFoundByFolderStatusTitleRootAndParentTask() {
        // Two templates titled Deploy, one directly in Folder1 and one in a subfolder, and an
        // in-progress child whose root, start task, calendar token and tags are saved by an
        // update.
        Release top = release("Applications/Folder1/Release1", "Deploy", ReleaseStatus.TEMPLATE);
        release("Applications/Folder1/Folder2/Release2", "Deploy", ReleaseStatus.TEMPLATE);
        Release child = release("Applications/Folder1/Release3", "Child", ReleaseStatus.IN_PROGRESS);
        child.setRootReleaseId(top.getId());
        child.setStartedFromTaskId(top.getId() + "/Phase1/Task1");
        child.setCalendarLinkToken("token");
        child.setTags(List.of("web", "api"));
        repository.update(null, child);
        ReleaseStatus[] templates = {ReleaseStatus.TEMPLATE};

        // The three template searches under Folder1 differ only in their Page arguments and title
        // filter; the expected results are top alone, two releases, and one release.
        assertEquals(List.of(top.getId()), ids(repository.search(new ReleaseSearchByParams(new Page(0, 10, 1, false), byParent("Applications/Folder1"), templates, "Deploy", null, false))));
        assertEquals(2, repository.search(new ReleaseSearchByParams(new Page(0, 10, 2, false), byParent("Applications/Folder1"), templates, null, null, false)).size());
        assertEquals(1, repository.search(new ReleaseSearchByParams(new Page(1, 1, 2, false), byParent("Applications/Folder1"), templates, null, null, false)).size());
        // The title filter "chi" finds "Child" despite the different case, with all statuses
        // allowed and top given as the root release.
        assertEquals(List.of(child.getId()), ids(repository.search(new ReleaseSearchByParams(new Page(0, 10, 0, false), null, ReleaseStatus.values(), "chi", top.getId(), true))));
        assertEquals(child.getId(), repository.findByCalendarToken("token").getId());
        // An unknown calendar token gives null rather than an exception.
        assertNull(repository.findByCalendarToken("other"));
        assertEquals(top.getId(), repository.findByFolderIdAndReleaseTitle("Applications/Folder1", "Deploy").get().getId());
        // Sub-releases of top are found through the child's root id, and their status comes back
        // as the enum name.
        List<ReleaseBasicDataExt> subReleases = repository.findSubReleases(top.getId());
        assertEquals(List.of(child.getId()), subReleases.stream().map(ReleaseBasicDataExt::id).toList());
        assertEquals("IN_PROGRESS", subReleases.get(0).status());
        assertEquals(Set.of("api"), repository.getAllTags(1));
    }

    @Test
    void referencesOutsideTheReleaseAreReadFromTheirReleaseAndForgottenWhenGone() {
        // Both releases are stored from the fixture; the second's review task is completed and its
        // gate is made to depend on the first release.
        Release first = database.storeFixture("Applications/Release1");
        Release second = database.storeFixture("Applications/Release2");
        Task target = second.getTask("Applications/Release2/Phase1/Task1");
        target.setStatus(TaskStatus.COMPLETED);
        dependOn((GateTask) second.getTask("Applications/Release2/Phase2/Task7/Task8"), first);
        repository.update(null, second);
        GateTask gate = (GateTask) first.getTask("Applications/Release1/Phase2/Task7/Task8");
        // The first gate depends on a task of the other release and on its own first phase.
        dependOn(gate, target);
        dependOn(gate, first.getPhase(0));
        UserInputTask input = (UserInputTask) first.getTask("Applications/Release1/Phase2/Task4/Task5");
        // The version variable is moved from the release into the user input task; the test
        // expects that task to read back with no variables.
        input.getVariables().add(first.getVariables().remove(0));
        repository.update(null, first);
        assertTrue(((UserInputTask) repository.findById(first.getId()).getTask(input.getId())).getVariables().isEmpty());

        List<Dependency> dependencies = ((GateTask) repository.findById(first.getId()).getTask(gate.getId())).getDependencies();
        // The outside target is read from its own release as a plain Release, and the dependency
        // in that release is left without a resolved target.
        assertEquals(target.getId(), dependencies.get(0).getTarget().getId());
        assertTrue(dependencies.get(0).isDone());
        assertSame(Release.class, ((Task) dependencies.get(0).getTarget()).getRelease().getClass());
        assertNull(((GateTask) ((Task) dependencies.get(0).getTarget()).getRelease().getTask("Applications/Release2/Phase2/Task7/Task8"))
                .getDependencies().get(0).getTarget());
        // A target inside the same release is resolved to the phase itself.
        assertEquals("Applications/Release1/Phase1", dependencies.get(1).getTarget().getId());

        // Once the other release is deleted, the target object is null while the target id is
        // kept.
        repository.delete(second.getId());
        Dependency dangling = ((GateTask) repository.findById(first.getId()).getTask(gate.getId())).getDependencies().get(0);
        assertNull(dangling.getTarget());
        assertEquals(target.getId(), dangling.getTargetId());
    }

    /**
     * Creates a dependency with a null id and sets both the target id and the target object.
     */
    static void dependOn(GateTask gate, PlanItem target) {
        Dependency dependency = ReleaseFixture.create(Dependency.class, null);
        dependency.setTargetId(target.getId());
        dependency.setTarget(target);
        gate.getDependencies().add(dependency);
    }

    /**
     * Creates a bare release with no phases, under the given id, title and status, through the
     * repository.
     */
    private Release release(String id, String title, ReleaseStatus status) {
        Release release = ReleaseFixture.create(Release.class, id);
        release.setTitle(title);
        release.setStatus(status);
        return repository.create(release, null);
    }

    private static List<String> ids(List<Release> releases) {
        return releases.stream().map(Release::getId).toList();
    }
}
