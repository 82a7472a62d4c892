/*
 * Builds an in-memory release tree for the domain and repository tests. create makes an instance
 * of any CI class through its type descriptor. The phase and task helpers title an item and insert
 * it at a position in its parent. Each child id is its parent's id plus one segment, so a task's
 * place in the tree can be read from its id.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.variables.PasswordStringVariable;
import com.torrotro.xlrelease.domain.variables.StringVariable;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A template with two phases, task groups and a task of each kind, variables, a team and a comment.
 */
final class ReleaseFixture {
    /**
     * Root id of the fixture; tests build the expected child ids from it, for example ID +
     * "/Phase2/Task7/Task8" for the gate.
     */
    static final String ID = "Applications/Folder1/Release1";

    private ReleaseFixture() {
    }

    /**
     * Creates the instance through the registered type descriptor, so the class must be a known
     * type; the id may be null.
     */
    static <T extends ConfigurationItem> T create(Class<T> type, String id) {
        return Type.valueOf(type).getDescriptor().newInstance(id);
    }

    /**
     * Layout: Phase1 Build holds Task1 manual (with Comment1), Task2 script and Task3 custom
     * script; Phase2 Deploy holds Task4 sequential group {Task5 input, Task6 mail} and Task7
     * parallel group {Task8 gate with GateCondition1, Task9 create release}. The release also has
     * Variable1 version = 1.0, Variable2 secret (password) and Team1.
     */
    static Release release() {
        Release release = create(Release.class, ID);
        release.setTitle("Release ${version}");
        release.setScheduledStartDate(new Date(1_700_000_000_000L));
        release.setTags(List.of("web"));
        Phase build = phase(release, "Phase1", "Build", 0);
        Phase deploy = phase(release, "Phase2", "Deploy", 1);

        Task manual = task(build, create(Task.class, build.getId() + "/Task1"), "Review ${version}", 0);
        manual.setOwner("alice");
        Comment comment = create(Comment.class, manual.getId() + "/Comment1");
        comment.setText("Looks good");
        comment.setAuthor("alice");
        manual.getComments().add(comment);
        ScriptTask script = task(build, create(ScriptTask.class, build.getId() + "/Task2"), "Script", 1);
        script.setScript("print('hi')");
        CustomScriptTask custom = task(build, create(CustomScriptTask.class, build.getId() + "/Task3"), "Call", 2);
        // The script hangs under the custom task's id; its url and token fields are set directly.
        // The url carries a ${version} placeholder, and the token is the value the JSON test
        // expects to see encrypted.
        TestScript testScript = create(TestScript.class, custom.getId() + "/PythonScript");
        testScript.url = "http://localhost/${version}";
        testScript.token = "t0ken";
        custom.setPythonScript(testScript);

        SequentialGroup sequential = task(deploy, create(SequentialGroup.class, deploy.getId() + "/Task4"), "Steps", 0);
        task(sequential, create(UserInputTask.class, sequential.getId() + "/Task5"), "Input", 0);
        NotificationTask mail = task(sequential, create(NotificationTask.class, sequential.getId() + "/Task6"), "Mail", 1);
        mail.setAddresses(Set.of("ops@localhost"));
        ParallelGroup parallel = task(deploy, create(ParallelGroup.class, deploy.getId() + "/Task7"), "Both", 1);
        GateTask gate = task(parallel, create(GateTask.class, parallel.getId() + "/Task8"), "Gate", 0);
        GateCondition condition = create(GateCondition.class, gate.getId() + "/GateCondition1");
        condition.setTitle("Tested");
        gate.addCondition(condition);
        task(parallel, create(CreateReleaseTask.class, parallel.getId() + "/Task9"), "Next", 1);

        StringVariable version = create(StringVariable.class, ID + "/Variable1");
        version.setKey("version");
        version.setValue("1.0");
        PasswordStringVariable secret = create(PasswordStringVariable.class, ID + "/Variable2");
        secret.setKey("secret");
        secret.setValue("s3cret");
        // Variables are set in one list, so their order is version then secret, which the scanning
        // test relies on.
        release.setVariables(List.of(version, secret));
        Team team = create(Team.class, ID + "/Team1");
        team.setTeamName("Release Admin");
        team.setMembers(List.of("alice"));
        release.addTeam(team);
        return release;
    }

    /**
     * Adds the phase to the release at the position given; the id is the release id plus segment.
     */
    private static Phase phase(Release release, String segment, String title, int position) {
        Phase phase = create(Phase.class, release.getId() + "/" + segment);
        phase.setTitle(title);
        release.addPhase(phase, position);
        return phase;
    }

    /**
     * Returns the task with its own static type, so the caller can keep configuring it; the
     * container may be a phase or a task group.
     */
    private static <T extends Task> T task(TaskContainer container, T task, String title, int position) {
        task.setTitle(title);
        container.addTask(task, position);
        return task;
    }
}
