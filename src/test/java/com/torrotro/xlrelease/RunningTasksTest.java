/*
 * Runs tasks for real on the shared server and checks what they leave behind: script output
 * attachments, execution end dates, precondition and failure-handler statuses, gate outcomes and
 * dependency edits. Each test imports a one-phase template into a fresh folder with template,
 * starts it with start, and polls the release or a task through awaitRead until a predicate holds.
 * Scripts sleep where a passing status such as PRECONDITION_IN_PROGRESS must be caught between two
 * polls. Ids come back in slash form for the public API, and webId turns them into the web form
 * used by the internal /tasks, /gates and /dependencies paths.
 */
package com.torrotro.xlrelease;

import java.net.http.HttpResponse;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Running tasks on a running server: script output attachments, execution logs,
 * preconditions of every task, the check and failure handler statuses, and gates.
 */
class RunningTasksTest extends RunningServerTest {
    /**
     * The format takes the type, the task number, the number again through %2$d for the title, and
     * extra fields that must be empty or begin with a comma; ("ScriptTask", 1, "") gives an
     * xlrelease.ScriptTask with id ".../Phase1/Task1" and title "T1".
     */
    private static final String TASK = "{\"type\":\"xlrelease.%s\",\"id\":\"Applications/Release1/Phase1/Task%d\",\"title\":\"T%2$d\",\"owner\":\"admin\"%s}";

    @Test
    void theScriptOutputAttachmentDownloadsWithItsNameAndBytes() throws Exception {
        String release = start(template(String.format(TASK, "ScriptTask", 1, ",\"script\":\"print('hello out')\""),
                String.format(TASK, "ScriptTask", 2, ",\"script\":\"print('second')\"")));
        JsonNode done = await(release, r -> r.get("status").asString().equals("COMPLETED"));
        // The first task's attachments are plain id strings, and the first one is expected to be
        // its script output.
        String attachment = done.get("phases").get(0).get("tasks").get(0).get("attachments").get(0).asString();

        HttpResponse<String> download = call("GET", "/api/v1/releases/attachments/" + attachment, null);
        assertEquals(200, download.statusCode(), download.body());
        // The file name must be script_output_ followed by fourteen digits and .log, and the body
        // must be exactly the printed line with its newline.
        assertTrue(download.headers().firstValue("Content-Disposition").orElse("").matches(".*filename=\"script_output_\\d{14}\\.log\".*"), download.headers().toString());
        assertEquals("hello out\n", download.body());
    }

    @Test
    void executionsEndWhenTheirScriptIsOver() throws Exception {
        String release = start(template(String.format(TASK, "ScriptTask", 1, ",\"script\":\"print('ok')\""),
                String.format(TASK, "ScriptTask", 2, ",\"script\":\"raise Exception('boom')\"")));
        await(release, r -> r.get("status").asString().equals("FAILED"));

        // Both the task that passed and the one that raised must have a first execution with an
        // end date.
        for (String task : new String[] {"/Phase1/Task1", "/Phase1/Task2"}) {
            JsonNode executions = json("GET", "/tasks/" + webId(release + task) + "/executions", null);
            assertFalse(executions.get(0).get("endDate").isNull(), executions.toString());
        }
    }

    @Test
    void preconditionsOfEveryTaskRunAndTheFailureHandlerHasItsStatus() throws Exception {
        // Task1's false precondition skips it, and Task2's precondition sleeps two seconds so its
        // PRECONDITION_IN_PROGRESS can be caught. Task3's script fails, and its failure handler
        // sleeps two seconds for the same reason.
        String release = start(template(String.format(TASK, "Task", 1, ",\"precondition\":\"result = False\""),
                String.format(TASK, "Task", 2, ",\"precondition\":\"import time\\ntime.sleep(2)\\nresult = True\""),
                String.format(TASK, "ScriptTask", 3, ",\"script\":\"raise Exception('boom')\",\"taskFailureHandlerEnabled\":true,"
                        + "\"taskRecoverOp\":\"RUN_SCRIPT\",\"failureHandler\":\"import time\\ntime.sleep(2)\"")));
        JsonNode checking = await(release, r -> status(r, 1).equals("PRECONDITION_IN_PROGRESS"));
        // By the time Task2 is being checked, Task1 is already SKIPPED.
        assertEquals("SKIPPED", status(checking, 0));
        // Task2 is manual, so once its precondition passes it waits IN_PROGRESS until it is
        // completed below.
        await(release, r -> status(r, 1).equals("IN_PROGRESS"));

        json("POST", "/api/v1/tasks/" + release + "/Phase1/Task2/complete", "{\"comment\":\"done\"}");
        await(release, r -> status(r, 2).equals("FAILURE_HANDLER_IN_PROGRESS"));
        // Once the handler is no longer running, the task must end as FAILED.
        assertEquals("FAILED", status(await(release, r -> !status(r, 2).equals("FAILURE_HANDLER_IN_PROGRESS")), 2));
    }

    @Test
    void anAbortedTargetFailsTheGateOnce() throws Exception {
        String target = start(template(String.format(TASK, "Task", 1, ""), String.format(TASK, "Task", 2, "")));
        String gate = gated(target) + "/Phase1/Task1";
        json("POST", "/api/v1/releases/" + target + "/abort", "{\"abortReason\":\"stop\"}");
        // The gate fails once the target is aborted; the second's wait lets any further check run,
        // and failuresCount must still be 1.
        awaitTask(gate, t -> t.get("status").asString().equals("FAILED"));
        Thread.sleep(1000);
        assertEquals(1, json("GET", "/api/v1/tasks/" + gate, null).get("failuresCount").asInt());
    }

    @Test
    void checkingTheLastConditionOfAGateWhoseDependenciesAreDoneCompletesIt() throws Exception {
        String target = start(template(String.format(TASK, "Task", 1, ""), String.format(TASK, "Task", 2, "")));
        String gated = gated(target);
        String gate = gated + "/Phase1/Task1";
        String condition = json("POST", "/api/v1/tasks/" + gate + "/conditions", "{\"title\":\"Tests green\",\"checked\":false}").get("id").asString();
        json("POST", "/api/v1/tasks/" + target + "/Phase1/Task1/complete", "{\"comment\":\"done\"}");
        json("POST", "/api/v1/tasks/" + target + "/Phase1/Task2/complete", "{\"comment\":\"done\"}");
        await(target, r -> r.get("status").asString().equals("COMPLETED"));
        // Even with the target release completed, the unchecked condition keeps the gate
        // IN_PROGRESS.
        assertEquals("IN_PROGRESS", json("GET", "/api/v1/tasks/" + gate, null).get("status").asString());

        // Checking the last condition through the internal gates path, with the condition's web
        // id, is what lets the gate complete.
        json("PUT", "/gates/conditions/" + webId(condition), "{\"id\":\"" + webId(condition) + "\",\"title\":\"Tests green\",\"checked\":true}");
        assertEquals("COMPLETED", awaitTask(gate, t -> !t.get("status").asString().equals("IN_PROGRESS")).get("status").asString());
    }

    @Test
    void aDependencyChangeAnswersItsLastModifiedData() throws Exception {
        String template = template(String.format(TASK, "GateTask", 1, ""), String.format(TASK, "GateTask", 2, ""));
        String release = json("POST", "/api/v1/templates/" + template + "/create", "{\"releaseTitle\":\"Planned\"}").get("id").asString();
        String target = json("POST", "/api/v1/templates/" + template + "/create", "{\"releaseTitle\":\"Target\"}").get("id").asString();
        // Both releases stay planned; the dependency's id is turned into web form for the internal
        // /dependencies path.
        String dependency = webId(json("POST", "/api/v1/tasks/" + release + "/Phase1/Task1/dependencies?targetId=" + target, null).get("id").asString());

        // The change points the dependency at a variable instead of a release, and the answer must
        // name who changed it and when.
        JsonNode changed = json("PUT", "/dependencies/" + dependency, "{\"id\":\"" + dependency + "\",\"target\":{\"variable\":\"${other}\"}}");
        assertEquals("admin", changed.get("lastModifiedBy").asString());
        assertFalse(changed.get("lastModifiedAt").isNull(), changed.toString());
    }

    /** A release with a running gate that depends on the target release. */
    private static String gated(String target) throws Exception {
        // The gate is the first task, so starting the release sets it running against the target
        // at once.
        String template = template(String.format(TASK, "GateTask", 1, ""), String.format(TASK, "Task", 2, ""));
        String release = json("POST", "/api/v1/templates/" + template + "/create", "{\"releaseTitle\":\"Gated\"}").get("id").asString();
        json("POST", "/api/v1/tasks/" + release + "/Phase1/Task1/dependencies?targetId=" + target, null);
        json("POST", "/api/v1/releases/" + release + "/start", null);
        return release;
    }

    /** Imports a template of one phase holding the tasks (CI JSON) and gives its id. */
    private static String template(String... tasks) throws Exception {
        // The nanoTime keeps each folder title distinct across calls.
        String folder = json("POST", "/api/v1/folders/Applications", "{\"title\":\"Runs " + System.nanoTime() + "\"}").get("id").asString();
        String template = "{\"type\":\"xlrelease.Release\",\"id\":\"Applications/Release1\",\"title\":\"Plan\",\"status\":\"TEMPLATE\","
                + "\"scriptUsername\":\"admin\",\"scriptUserPassword\":\"secret\",\"phases\":[{\"type\":\"xlrelease.Phase\","
                + "\"id\":\"Applications/Release1/Phase1\",\"title\":\"Run\",\"tasks\":[" + String.join(",", tasks) + "]}]}";
        // Converts the import's web id to path form, e.g. "Folder1-Release1" becomes
        // "Applications/Folder1/Release1".
        return "Applications/" + json("POST", "/api/v1/templates/import?folderId=" + folder, template).get(0).get("id").asString().replace('-', '/');
    }

    private static String start(String template) throws Exception {
        return json("POST", "/api/v1/templates/" + template + "/start", "{\"releaseTitle\":\"Run\"}").get("id").asString();
    }

    private static String webId(String id) {
        // Drops the "Applications/" prefix and joins the rest with '-':
        // "Applications/Release1/Phase1/Task1" becomes "Release1-Phase1-Task1".
        return id.substring("Applications/".length()).replace('/', '-');
    }

    private static String status(JsonNode release, int task) {
        // task is a zero-based index into the first phase, so 1 reads Task2.
        return release.get("phases").get(0).get("tasks").get(task).get("status").asString();
    }

    private static JsonNode await(String release, Predicate<JsonNode> condition) throws Exception {
        return awaitRead("/api/v1/releases/" + release, condition);
    }

    private static JsonNode awaitTask(String task, Predicate<JsonNode> condition) throws Exception {
        return awaitRead("/api/v1/tasks/" + task, condition);
    }

    /** Reads until the condition holds (the work runs in the background), at most 30 seconds. */
    private static JsonNode awaitRead(String path, Predicate<JsonNode> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        JsonNode value = json("GET", path, null);
        // Polls every 200 ms; at the deadline it returns the last read instead of failing, leaving
        // the caller's assertion to report it.
        while (!condition.test(value) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            value = json("GET", path, null);
        }
        return value;
    }
}
