/*
 * Exercises phases, tasks, comments, gates and script tasks on the running server from
 * RunningServerTest. Templates are made either directly or through importTemplate, which wraps the
 * given task JSON in one phase with fixed variables and a script user. Automated work runs in the
 * background, so state is polled with await until a condition holds or 30 seconds pass. Task ids
 * are looked up by title through taskId.
 */
package com.torrotro.xlrelease;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Phases, tasks, comments and gates through the REST and the public API, and the
 * scripts that automated tasks run, on a running server.
 */
class TaskTest extends RunningServerTest {
    @Test
    void phasesAndTasksAreAddedChangedCopiedAndDeleted() throws Exception {
        String template = json("POST", "/api/v1/templates?folderId=" + folder("Plans"), "{\"title\":\"Plan\",\"status\":\"TEMPLATE\"}").get("id").asString();
        // A new template is read back to get the id of its first phase, which is renamed to Build.
        String phase = json("GET", "/api/v1/templates/" + template, null).get("phases").get(0).get("id").asString();
        assertEquals("Build", json("PUT", "/api/v1/phases/" + phase, "{\"title\":\"Build\"}").get("title").asString());
        // Deploy is inserted at position 1, after Build.
        String deploy = json("POST", "/api/v1/phases/" + template + "/phase?position=1", "{\"title\":\"Deploy\"}").get("id").asString();
        // Copying Deploy to position 2 gives three phases in all: Build, Deploy and the copy.
        json("POST", "/api/v1/phases/" + deploy + "/copy?targetPosition=2", null);
        assertEquals(3, json("GET", "/api/v1/templates/" + template, null).get("phases").size());
        // startsWith allows the match to be Deploy or its copy.
        assertTrue(json("GET", "/api/v1/phases/search?phaseTitle=Deploy&releaseId=" + template, null).get(0).get("title").asString().startsWith("Deploy"));
        // Without a title filter, the first phase found is Build.
        assertEquals("Build", json("GET", "/api/v1/phases/search?releaseId=" + template, null).get(0).get("title").asString());
        assertEquals(204, call("DELETE", "/api/v1/phases/" + deploy, null).statusCode());

        // One task of each of seven types is added to the Build phase, each titled "A " plus its
        // type.
        for (String type : List.of("Task", "GateTask", "ScriptTask", "UserInputTask", "NotificationTask", "SequentialGroup", "ParallelGroup")) {
            json("POST", "/api/v1/tasks/" + phase + "/tasks", "{\"type\":\"xlrelease." + type + "\",\"title\":\"A " + type + "\"}");
        }
        String task = taskId(template, "A Task");
        assertEquals("Checked", json("PUT", "/api/v1/tasks/" + task, "{\"type\":\"xlrelease.Task\",\"title\":\"Checked\"}").get("title").asString());
        // changeType returns the task with its new type.
        assertEquals("xlrelease.GateTask", json("POST", "/api/v1/tasks/" + task + "/changeType?targetType=xlrelease.GateTask", null).get("type").asString());
        String script = taskId(template, "A ScriptTask");
        // The copy goes to the front of the same phase and must get a new id.
        JsonNode copy = json("POST", "/api/v1/tasks/" + script + "/copy?targetContainerId=" + phase + "&targetPosition=0", null);
        assertEquals("xlrelease.ScriptTask", copy.get("type").asString());
        assertTrue(!copy.get("id").asString().equals(script));
        assertEquals(204, call("DELETE", "/api/v1/tasks/" + taskId(template, "A NotificationTask"), null).statusCode());
        // A task id that does not exist under the phase gives 404.
        assertEquals(404, call("GET", "/api/v1/tasks/" + phase + "/Task404", null).statusCode());
    }

    @Test
    void tasksMoveThroughTheirTransitionsWithCommentsAndGatesWaitForTheirDependencies() throws Exception {
        String folder = folder("Runs");
        // Two manual tasks owned by admin, so the admin session may act on them.
        String manual = importTemplate(folder, "Manual", "{\"type\":\"xlrelease.Task\",\"id\":\"Applications/Release1/Phase1/Task1\",\"title\":\"First\",\"owner\":\"admin\"},"
                + "{\"type\":\"xlrelease.Task\",\"id\":\"Applications/Release1/Phase1/Task2\",\"title\":\"Second\",\"owner\":\"admin\"}");
        // Starting the template creates a release in progress named Target whose first task is
        // active.
        String target = json("POST", "/api/v1/templates/" + manual + "/start", "{\"releaseTitle\":\"Target\"}").get("id").asString();
        String first = target + "/Phase1/Task1";
        // Skipping without a comment is refused with 400.
        assertEquals(400, call("POST", "/api/v1/tasks/" + first + "/skip", "{}").statusCode());
        // Fail and then retry return the task to IN_PROGRESS, each with a comment.
        assertEquals("FAILED", json("POST", "/api/v1/tasks/" + first + "/fail", "{\"comment\":\"broken\"}").get("status").asString());
        assertEquals("IN_PROGRESS", json("POST", "/api/v1/tasks/" + first + "/retry", "{\"comment\":\"again\"}").get("status").asString());
        json("POST", "/api/v1/tasks/" + first + "/comment", "{\"comment\":\"looking\"}");
        // Turns the API id into the dash form that the /tasks comments endpoint takes.
        String webTask = first.substring("Applications/".length()).replace('/', '-');
        JsonNode comments = json("GET", "/tasks/" + webTask + "/comments", null);
        assertTrue(comments.toString().contains("looking"), comments.toString());

        String gates = importTemplate(folder, "Gated", "{\"type\":\"xlrelease.GateTask\",\"id\":\"Applications/Release1/Phase1/Task1\",\"title\":\"Gate\",\"owner\":\"admin\"}");
        // create, unlike start, leaves the release unstarted so the gate's condition and
        // dependency can be added first.
        String gated = json("POST", "/api/v1/templates/" + gates + "/create", "{\"releaseTitle\":\"Gated\"}").get("id").asString();
        String gate = gated + "/Phase1/Task1";
        json("POST", "/api/v1/tasks/" + gate + "/conditions", "{\"title\":\"Tests green\",\"checked\":true}");
        // The gate depends on the Target release, which is still running.
        json("POST", "/api/v1/tasks/" + gate + "/dependencies?targetId=" + target, null);
        json("POST", "/api/v1/releases/" + gated + "/start", null);
        // With Target unfinished the gate stays IN_PROGRESS even though its one condition is
        // checked.
        assertEquals("IN_PROGRESS", json("GET", "/api/v1/tasks/" + gate, null).get("status").asString());

        // Completing the first task and skipping the second finishes Target.
        json("POST", "/api/v1/tasks/" + first + "/complete", "{\"comment\":\"done\"}");
        json("POST", "/api/v1/tasks/" + target + "/Phase1/Task2/skip", "{\"comment\":\"not needed\"}");
        assertEquals("COMPLETED", await(() -> json("GET", "/api/v1/releases/" + target, null), release -> release.get("status").asString().equals("COMPLETED")).get("status").asString());
        // The gate is polled until it leaves IN_PROGRESS; once the dependency is met it must be
        // COMPLETED.
        assertEquals("COMPLETED", await(() -> json("GET", "/api/v1/tasks/" + gate, null), task -> !task.get("status").asString().equals("IN_PROGRESS")).get("status").asString());
    }

    @Test
    void scriptTasksRunWithTheReleaseVariablesAndTheApisAndFailOnErrors() throws Exception {
        // Three script tasks: Compute prints the greeting variable, sets answer to 42 and adds a
        // manual task at position 1. Skipped has a precondition that is false. Raises throws an
        // exception.
        String template = importTemplate(folder("Scripts"), "Scripted",
                "{\"type\":\"xlrelease.ScriptTask\",\"id\":\"Applications/Release1/Phase1/Task1\",\"title\":\"Compute\",\"owner\":\"admin\","
                        + "\"script\":\"import json\\nprint(json.dumps({'greeting': releaseVariables['greeting']}))\\nreleaseVariables['answer'] = '42'\\n"
                        + "t = taskApi.newTask('xlrelease.Task')\\nt.title = 'Added by script'\\nt.owner = 'admin'\\nphaseApi.addTask(task.getPhase().getId(), t, 1)\\n\"},"
                        + "{\"type\":\"xlrelease.ScriptTask\",\"id\":\"Applications/Release1/Phase1/Task2\",\"title\":\"Skipped\",\"owner\":\"admin\","
                        + "\"precondition\":\"result = False\",\"script\":\"print('never')\"},"
                        + "{\"type\":\"xlrelease.ScriptTask\",\"id\":\"Applications/Release1/Phase1/Task3\",\"title\":\"Raises\",\"owner\":\"admin\",\"script\":\"raise Exception('boom')\"}");
        String release = json("POST", "/api/v1/templates/" + template + "/start", "{\"releaseTitle\":\"Scripted 1\"}").get("id").asString();

        // Waits until the added task appears, making four tasks, and is in progress at index 1,
        // which shows Compute finished.
        JsonNode added = await(() -> json("GET", "/api/v1/releases/" + release, null), r -> r.get("phases").get(0).get("tasks").size() == 4
                && r.get("phases").get(0).get("tasks").get(1).get("status").asString().equals("IN_PROGRESS"));
        JsonNode compute = added.get("phases").get(0).get("tasks").get(0);
        assertEquals("COMPLETED", compute.get("status").asString());
        // The printed JSON appears in Compute's first comment with the greeting value "hello" from
        // the template variables.
        assertTrue(compute.get("comments").get(0).get("text").asString().contains("{\"greeting\": \"hello\"}"), compute.toString());
        assertEquals(1, compute.get("attachments").size());
        // The variable set by the script shows in the release's variable values under the key
        // "${answer}".
        assertTrue(call("GET", "/api/v1/releases/" + release + "/variableValues", null).body().contains("\"${answer}\":\"42\""));

        String byScript = added.get("phases").get(0).get("tasks").get(1).get("id").asString();
        // Completing the added manual task lets the phase go on to the remaining two script tasks.
        json("POST", "/api/v1/tasks/" + byScript + "/complete", "{\"comment\":\"ok\"}");
        // The release ends FAILED because the last script raises; Skipped ends SKIPPED since its
        // precondition gives False.
        JsonNode done = await(() -> json("GET", "/api/v1/releases/" + release, null), r -> r.get("status").asString().equals("FAILED"));
        assertEquals("SKIPPED", done.get("phases").get(0).get("tasks").get(2).get("status").asString());
        JsonNode raises = done.get("phases").get(0).get("tasks").get(3);
        assertEquals("FAILED", raises.get("status").asString());
        assertTrue(raises.get("comments").toString().contains("Exception: boom"), raises.toString());
    }

    private static String folder(String title) throws Exception {
        return json("POST", "/api/v1/folders/Applications", "{\"title\":\"" + title + "\"}").get("id").asString();
    }

    /** Imports a template of one phase holding the tasks (CI JSON) and gives its id. */
    private static String importTemplate(String folder, String title, String tasks) throws Exception {
        // The script user fields give automated tasks credentials to run as admin. answer is not
        // required, so the release can start without a value for it.
        String template = "{\"type\":\"xlrelease.Release\",\"id\":\"Applications/Release1\",\"title\":\"" + title + "\",\"status\":\"TEMPLATE\","
                + "\"scriptUsername\":\"admin\",\"scriptUserPassword\":\"secret\","
                + "\"variables\":[{\"type\":\"xlrelease.StringVariable\",\"id\":\"Applications/Release1/Variable1\",\"key\":\"greeting\",\"value\":\"hello\"},"
                + "{\"type\":\"xlrelease.StringVariable\",\"id\":\"Applications/Release1/Variable2\",\"key\":\"answer\",\"requiresValue\":\"false\"}],"
                + "\"phases\":[{\"type\":\"xlrelease.Phase\",\"id\":\"Applications/Release1/Phase1\",\"title\":\"Run\",\"tasks\":[" + tasks + "]}]}";
        String id = json("POST", "/api/v1/templates/import?folderId=" + folder, template).get(0).get("id").asString();
        // The import gives a dash-joined id; for example "Folder2-Release1" becomes
        // "Applications/Folder2/Release1".
        return "Applications/" + id.replace('-', '/');
    }

    private static String taskId(String template, String title) throws Exception {
        List<String> ids = new ArrayList<>();
        // Only spaces are percent-encoded in the title, which is enough for titles such as "A
        // Task".
        json("GET", "/api/v1/tasks/byTitle?taskTitle=" + title.replace(" ", "%20") + "&releaseId=" + template, null).forEach(task -> ids.add(task.get("id").asString()));
        // The first matching task is returned; with no match get(0) throws
        // IndexOutOfBoundsException.
        return ids.get(0);
    }

    /**
     * A supplier whose get may throw a checked exception, which java.util.function.Supplier does
     * not allow, so json calls can be passed as lambdas.
     */
    private interface Read {
        JsonNode get() throws Exception;
    }

    /** Reads until the condition holds (automated work runs in the background), at most 30 seconds. */
    private static JsonNode await(Read read, Predicate<JsonNode> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        JsonNode value = read.get();
        // Reads every 300 ms; with a 30-second deadline that is at most about a hundred rereads
        // after the first.
        while (!condition.test(value) && System.currentTimeMillis() < deadline) {
            Thread.sleep(300);
            value = read.get();
        }
        return value;
    }
}
