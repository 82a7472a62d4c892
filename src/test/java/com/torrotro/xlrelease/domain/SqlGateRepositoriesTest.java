/*
 * Tests the SQL repositories that work inside a stored release. Gate conditions and dependencies
 * live in the gate of the parallel group, and links join two tasks of that group. The dependency
 * resolver and loader look up tasks of another release. Triggers are rows inserted directly with
 * SQL. Each test stores the releases it needs into its own fresh database and checks the result by
 * reading back through ReleaseDocuments or the repository.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.tasks.gate.TargetIdResolutionFailedException;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.repository.DependencyTargetLoader;
import com.torrotro.xlrelease.repository.DependencyTargetResolver;
import com.torrotro.xlrelease.repository.sql.SqlDependencyRepository;
import com.torrotro.xlrelease.repository.sql.SqlGateConditionRepository;
import com.torrotro.xlrelease.repository.sql.SqlLinkRepository;
import com.torrotro.xlrelease.repository.sql.SqlTriggerRepository;

import java.util.List;

import org.junit.jupiter.api.Test;

import scala.jdk.javaapi.CollectionConverters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The repositories of the parts of gates and parallel groups, and of triggers. */
class SqlGateRepositoriesTest {
    /**
     * The parallel group of the second phase; its first child, Task8, is the gate and its second
     * is the create-release task.
     */
    private static final String GROUP = ReleaseFixture.ID + "/Phase2/Task7";
    private static final String GATE = GROUP + "/Task8";

    private final ReleaseDatabase database = new ReleaseDatabase();

    @Test
    void conditionsAreStoredInTheirGateWithTheNewVariablesOfTheRelease() {
        SqlGateConditionRepository repository = new SqlGateConditionRepository(database.documents);
        database.storeFixture(ReleaseFixture.ID);
        GateCondition condition = ReleaseFixture.create(GateCondition.class, GATE + "/GateCondition2");
        condition.setTitle("Approved by ${approver}");
        StringVariable approver = ReleaseFixture.create(StringVariable.class, ReleaseFixture.ID + "/Variable3");
        approver.setKey("approver");
        // The variable list passed with the condition is added to the release, so the new key
        // shows up among the stored release's variables.
        repository.create(condition, List.of(approver));
        assertEquals("Approved by ${approver}", repository.findById(GATE + "/GateCondition2").getTitle());
        assertTrue(database.documents.read(ReleaseFixture.ID).getVariablesByKeys().containsKey("approver"));

        condition.setChecked(true);
        // Updating with an empty variable list still stores the checked flag.
        repository.update(condition, List.of());
        assertTrue(repository.findById(GATE + "/GateCondition2").isChecked());

        repository.delete(condition);
        assertThrows(NotFoundException.class, () -> repository.findById(GATE + "/GateCondition2"));
        // After the delete the gate is back to the single condition from the fixture.
        assertEquals(1, database.documents.<GateTask>readTask(GATE).getConditions().size());
    }

    @Test
    void linksAreStoredInTheirParallelGroup() {
        SqlLinkRepository repository = new SqlLinkRepository(database.documents);
        database.storeFixture(ReleaseFixture.ID);
        // readTask infers its return type from the assignment, here a ParallelGroup.
        ParallelGroup group = database.documents.readTask(GROUP);
        Link link = ReleaseFixture.create(Link.class, GROUP + "/Link1");
        // The link goes from the gate (first child) to the create-release task (second child), so
        // the stored source is the gate id.
        link.setSource(group.getTasks().get(0));
        link.setTarget(group.getTasks().get(1));
        link.setParallelGroup(group);
        repository.create(link);

        Link read = repository.findById(GROUP + "/Link1");
        assertEquals(GATE, read.getSource().getId());
        repository.delete(read);
        assertThrows(NotFoundException.class, () -> repository.findById(GROUP + "/Link1"));
    }

    @Test
    void dependencyTargetsAreResolvedLoadedAndStored() {
        DependencyTargetResolver resolver = new DependencyTargetResolver(database.documents);
        DependencyTargetLoader loader = new DependencyTargetLoader(database.documents);
        // The target release is stored first under Release2, and its review task is marked
        // completed and saved before the dependent fixture is stored under the default id.
        Release other = database.storeFixture("Applications/Release2");
        String targetId = "Applications/Release2/Phase1/Task1";
        other.getTask(targetId).setStatus(TaskStatus.COMPLETED);
        database.documents.update(other);
        database.storeFixture(ReleaseFixture.ID);
        GateTask gate = database.documents.readTask(GATE);
        Dependency dependency = ReleaseFixture.create(Dependency.class, GATE + "/Dependency1");
        dependency.setTargetId(targetId);
        // The dependency is added only in memory; it is saved later through
        // SqlDependencyRepository.
        gate.getDependencies().add(dependency);

        // The target task is completed, so resolving it marks the dependency done.
        resolver.resolveTarget(dependency);
        assertTrue(dependency.isDone());
        // The repository takes a Scala Seq, so the Java list is converted before the update, which
        // saves the done flag.
        new SqlDependencyRepository(database.documents).update(gate.getRelease(), CollectionConverters.asScala(List.of(dependency)).toSeq());
        assertTrue(database.documents.<GateTask>readTask(GATE).getDependencies().get(0).isDone());

        // The loader returns the stored titles as they are: the ${version} placeholders stay
        // unreplaced.
        DependencyTarget target = loader.getDependencyNodeData(targetId);
        assertEquals("Review ${version}", target.resolvedTaskTitle());
        assertEquals("Applications/Release2/Phase1", target.phaseId());
        assertEquals("Release ${version}", target.releaseTitle());

        // An id naming no task, and an unreplaced ${...} placeholder, both fail to resolve with
        // TargetIdResolutionFailedException.
        dependency.setTargetId("Applications/Release2/Phase1/Task99");
        assertThrows(TargetIdResolutionFailedException.class, () -> resolver.resolveTarget(dependency));
        dependency.setTargetId("${release}");
        assertThrows(TargetIdResolutionFailedException.class, () -> resolver.resolveTarget(dependency));
        // Loading a release id that was never stored raises NotFoundException.
        assertThrows(NotFoundException.class, () -> loader.getDependencyNodeData("Applications/Release9"));
    }

    @Test
    void triggeredReleasesAreCountedWhileTheyRun() {
        SqlTriggerRepository repository = new SqlTriggerRepository(database.jdbcTemplate);
        // The trigger row is written by hand with CI_UID 7 and a tenant, and the repository has to
        // read both back.
        database.jdbcTemplate.update("INSERT INTO XLR_TRIGGERS (TRIGGER_ID, CI_UID, TENANT_ID, CONTENT) VALUES (?, ?, ?, ?)",
                "Applications/Release1/Trigger1", 7, "tenant", "{\"type\": \"xlrelease.Trigger\", \"id\": \"Applications/Release1/Trigger1\"}");
        // Three stored releases: the fixture at its default status, one set to IN_PROGRESS and one
        // set to COMPLETED, each saved after the status change.
        Release template = database.storeFixture(ReleaseFixture.ID);
        Release running = database.storeFixture("Applications/Release2");
        running.setStatus(ReleaseStatus.IN_PROGRESS);
        database.documents.update(running);
        Release done = database.storeFixture("Applications/Release3");
        done.setStatus(ReleaseStatus.COMPLETED);
        database.documents.update(done);

        assertEquals(7, repository.find("Applications/Release1/Trigger1").getCiUid());
        assertEquals("tenant", repository.getTenantIdForTrigger("Applications/Release1/Trigger1"));
        // Both releases are recorded as triggered from the first; only the in-progress one counts
        // as running, giving 1.
        repository.insertTriggeredRelease(template.getCiUid(), 7, running.getCiUid());
        repository.insertTriggeredRelease(template.getCiUid(), 7, done.getCiUid());
        assertEquals(1, repository.getRunningTriggeredReleasesCount(template.getCiUid()));
        assertThrows(NotFoundException.class, () -> repository.find("Applications/Release1/Trigger2"));
        // Nothing was triggered from the running release, so its own count is not positive.
        assertFalse(repository.getRunningTriggeredReleasesCount(running.getCiUid()) > 0);
    }
}
