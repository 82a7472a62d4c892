/*
 * Unit tests of the release domain model built by ReleaseFixture, with no database involved. They
 * cover a JSON round trip with encrypted passwords, cloning and re-identifying a release, the
 * depth-first task list with container links and status predicates, variable scanning and typing,
 * and the input and output properties of a custom script task. A fresh AES key is installed once
 * before all tests for the encrypting converter to use. The plainJson helper turns a tree into a
 * string, so two trees can be compared by content.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.variables.IntegerVariable;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.utils.CiHelper;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;
import com.torrotro.xltype.serialization.json.CiJsonReader;
import com.torrotro.xltype.serialization.json.CiJsonWriter;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DomainModelTest {

    @BeforeAll
    static void initEncrypter() throws Exception {
        PasswordEncrypter.init(KeyGenerator.getInstance("AES").generateKey());
    }

    @Test
    void aReleaseIsWrittenToJsonWithEncryptedPasswordsAndReadBackEqual() {
        Release release = ReleaseFixture.release();
        StringWriter out = new StringWriter();
        // The release is written with the encrypting converter, so password values should not
        // appear in the output.
        new PasswordEncryptingCiConverter().writeCi(release, new CiJsonWriter(new JsonWriter(out)));

        // Neither the password variable's value nor the script token may appear in clear text; the
        // whole JSON is the failure message.
        assertFalse(out.toString().contains("s3cret") || out.toString().contains("t0ken"), out.toString());
        PasswordEncryptingCiConverter converter = new PasswordEncryptingCiConverter();
        // The same converter instance both reads the CI and then resolves references, with null
        // passed to resolveReferences.
        Release read = (Release) converter.readCi(CiJsonReader.create(out.toString()));
        converter.resolveReferences(null);

        // Both sides are written by the plain converter, so equal strings mean the decrypted
        // read-back has the same content as the original.
        assertEquals(plainJson(release), plainJson(read));
        // Back-links must be rebuilt on reading: the second phase and the nested gate
        // (Phase2/Task7/Task8) point to the read release and phase, not to copies.
        assertSame(read, read.getPhase(1).getRelease());
        Task gate = read.getTask(ReleaseFixture.ID + "/Phase2/Task7/Task8");
        assertSame(read.getPhase(1), gate.getPhase());
        assertSame(read, gate.getRelease());
        // The token comes back decrypted on the script of Phase1/Task3.
        assertEquals("t0ken", ((CustomScriptTask) read.getTask(ReleaseFixture.ID + "/Phase1/Task3")).getPythonScript().getProperty("token"));
    }

    @Test
    void aReleaseIsClonedIntoNewInstancesAndGivenNewIds() {
        Release release = ReleaseFixture.release();

        // The clone must have equal content, yet be made of new instances whose back-links point
        // into the clone rather than the original.
        Release clone = CiCloneHelper.cloneCi(release);

        assertEquals(plainJson(release), plainJson(clone));
        assertNotSame(release.getPhase(0), clone.getPhase(0));
        assertSame(clone, clone.getPhase(0).getRelease());
        // After the id rewrite every nested CI starts with the new release path, while the
        // original still keeps its ids: index 4 of its task list is Phase2/Task4/Task5.
        CiHelper.rewriteWithNewId(clone, "Applications/Folder1/Release2");
        for (ConfigurationItem ci : CiHelper.getNestedCis(clone)) {
            assertTrue(ci.getId().startsWith("Applications/Folder1/Release2"), ci.getId());
        }
        assertEquals(ReleaseFixture.ID + "/Phase2/Task4/Task5", release.getAllTasks().get(4).getId());
    }

    @Test
    void theTreeGivesAllTasksTheirContainersAndStatusPredicates() {
        Release release = ReleaseFixture.release();
        List<Task> tasks = release.getAllTasks();

        // The task list is depth-first with each group before its children: Steps (index 3) comes
        // before Input and Mail, and Both (index 6) before Gate and Next.
        assertEquals(List.of("Review ${version}", "Script", "Call", "Steps", "Input", "Mail", "Both", "Gate", "Next"),
                tasks.stream().map(Task::getTitle).toList());
        // The second phase counts six tasks because both groups and their nested tasks are
        // included (Task4 to Task9).
        assertEquals(6, release.getPhase(1).getAllTasks().size());
        // Input's container is the sequential group, that is the first task of the second phase,
        // not the phase itself.
        assertSame(release.getPhase(1).getTask(0), tasks.get(4).getContainer());
        // A fixture release starts updatable and not started; once COMPLETED it is defunct and no
        // longer updatable.
        assertTrue(release.isUpdatable() && !release.hasBeenStarted() && !release.isDefunct());
        release.setStatus(ReleaseStatus.COMPLETED);
        assertTrue(release.isDefunct() && !release.isUpdatable());

        Task script = tasks.get(1);
        // Tasks start planned; IN_PROGRESS makes the task in progress, active and started all at
        // once.
        assertTrue(script.isPlanned() && !script.isActive() && !script.hasBeenStarted());
        script.setStatus(TaskStatus.IN_PROGRESS);
        assertTrue(script.isInProgress() && script.isActive() && script.hasBeenStarted());
        // Script and custom script tasks count as automated, the manual review task does not;
        // index 7 is the gate and index 3 the sequential group.
        assertTrue(script.isAutomated() && tasks.get(2).isAutomated() && !tasks.get(0).isAutomated());
        assertTrue(tasks.get(7).isGate() && tasks.get(3).isTaskGroup() && !tasks.get(0).isTaskGroup());
    }

    @Test
    void variablesAreFoundInTheTextTypedAndValued() {
        Release release = ReleaseFixture.release();
        // The added placeholder names a variable the release does not yet have; ${version} in the
        // first task's title already exists.
        release.getAllTasks().get(0).setDescription("Deploy to ${environment}");

        release.scanAndAddNewVariables();

        // Scanning keeps the existing variables in order (version, secret) and appends the newly
        // found key after them.
        assertEquals(List.of("version", "secret", "environment"), release.getVariables().stream().map(v -> v.getKey()).toList());
        // String values are keyed with the ${key} form; the password variable is left out of them
        // and returned on its own.
        Map<String, String> values = release.getAllStringVariableValues();
        assertEquals("1.0", values.get("${version}"));
        assertFalse(values.containsKey("${secret}"));
        assertEquals(Map.of("${secret}", "s3cret"), release.getPasswordVariableValues());
        // This standalone integer variable parses "42" to 42, reports "many" as not assignable,
        // and throws IllegalArgumentException when asked to set it.
        IntegerVariable count = ReleaseFixture.create(IntegerVariable.class, ReleaseFixture.ID + "/Variable9");
        count.setUntypedValue("42");
        assertEquals(42, count.getValue());
        assertFalse(count.isValueAssignableFrom("many"));
        assertThrows(IllegalArgumentException.class, () -> count.setUntypedValue("many"));
    }

    @Test
    void aCustomScriptTaskTakesItsInputAndOutputPropertiesFromItsScriptType() {
        // Index 2 of the depth-first list is the Call task, a CustomScriptTask holding a
        // TestScript.
        CustomScriptTask custom = (CustomScriptTask) ReleaseFixture.release().getAllTasks().get(2);

        PythonScript script = custom.getPythonScript();

        // The test expects the input properties url then token, and the single output property
        // result, as declared by the script type.
        assertEquals(List.of("url", "token"), script.getInputProperties().stream().map(PropertyDescriptor::getName).toList());
        assertEquals(List.of("result"), script.getOutputProperties().stream().map(PropertyDescriptor::getName).toList());
        // The task type of a custom script task is the type of its script, and the script points
        // back to its task.
        assertEquals("xlrelease.TestScript", custom.getTaskType().toString());
        assertSame(custom, script.getCustomScriptTask());
    }

    /**
     * Writes with the base ConfigurationItemConverter instead of the encrypting one; the tests use
     * it to compare two trees as strings.
     */
    private static String plainJson(ConfigurationItem ci) {
        StringWriter out = new StringWriter();
        new ConfigurationItemConverter().writeCi(ci, new CiJsonWriter(new JsonWriter(out)));
        return out.toString();
    }
}
