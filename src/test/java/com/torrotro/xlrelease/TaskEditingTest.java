/*
 * Tests editing tasks and template variables against the running server from RunningServerTest.
 * Each test imports a fresh template through template() and then reads and writes it. Tasks are
 * reached in two id forms: the public API uses slash-separated ids under /api/v1, while the /tasks
 * endpoints take the dash-joined form made by web(). The imported script task carries a
 * last-modified stamp from another user, which the conflict test relies on.
 */
package com.torrotro.xlrelease;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Editing tasks (the fields of each task type, user input values, the last-modified stamp)
 * and the variables of templates, on a running server.
 */
class TaskEditingTest extends RunningServerTest {
    /**
     * Counter shared by all tests in the class, so each import goes into a newly titled folder
     * "Edits 1", "Edits 2" and so on.
     */
    private static int folders;

    @Test
    void theFieldsOfEachTaskTypeAreStored() throws Exception {
        String release = template();
        // The same task is read through the /tasks endpoint using the dash id, for example
        // Phase1-Task1 under the release.
        ObjectNode script = (ObjectNode) json("GET", "/tasks/" + web(release) + "-Phase1-Task1", null);
        script.put("script", "print(2)");
        json("PUT", "/tasks/" + web(release) + "-Phase1-Task1", script.toString());
        // Reading back through the public API shows the change made through /tasks was stored.
        assertEquals("print(2)", json("GET", "/api/v1/tasks/" + release + "/Phase1/Task1", null).get("script").asString());

        ObjectNode mail = (ObjectNode) json("GET", "/api/v1/tasks/" + release + "/Phase1/Task2", null);
        mail.put("subject", "Hello");
        json("PUT", "/api/v1/tasks/" + release + "/Phase1/Task2", mail.toString());
        assertEquals("Hello", json("GET", "/api/v1/tasks/" + release + "/Phase1/Task2", null).get("subject").asString());
    }

    @Test
    void userInputValuesAreStoredInTheReleaseVariables() throws Exception {
        String release = template();
        // %s is filled with the value to store; the variable id ties it to the release's "answer"
        // variable, whose imported value is "old".
        String values = "[{\"type\":\"xlrelease.StringVariable\",\"id\":\"" + release + "/Variable1\",\"key\":\"answer\",\"value\":\"%s\"}]";
        json("PUT", "/api/v1/tasks/" + release + "/Phase1/Task3/variables", values.formatted("new"));
        assertEquals("new", json("GET", "/api/v1/releases/" + release + "/variables", null).get(0).get("value").asString());

        // The /tasks variant of the same call returns the updated task, so its own variables list
        // can be checked directly.
        JsonNode task = json("PUT", "/tasks/" + release + "/Phase1/Task3/variables", values.formatted("newer"));
        assertEquals("newer", task.get("variables").get(0).get("value").asString());
        assertEquals("newer", json("GET", "/api/v1/releases/" + release + "/variables", null).get(0).get("value").asString());
    }

    @Test
    void aTaskIsReadByItsWholeIdAndABulkReopenWithoutACommentIsRefused() throws Exception {
        String release = template();
        assertEquals("Ask", json("GET", "/tasks/" + release + "/Phase1/Task3", null).get("title").asString());
        // Reopening in bulk with an empty commentText is expected to be refused with 400.
        HttpResponse<String> refused = call("POST", "/tasks/reopen", "{\"taskIds\":[\"" + release + "/Phase1/Task1\"],\"commentText\":\"\"}");
        assertEquals(400, refused.statusCode(), refused.body());
    }

    @Test
    void aUserInputTaskAddedThroughTheApiKeepsItsVariables() throws Exception {
        String release = template();
        String task = json("POST", "/api/v1/tasks/" + release + "/Phase1/tasks",
                "{\"type\":\"xlrelease.UserInputTask\",\"title\":\"Ask\",\"variables\":[\"" + release + "/Variable1\"]}").get("id").asString();
        assertEquals(release + "/Variable1", json("GET", "/api/v1/tasks/" + task, null).get("variables").get(0).asString());
    }

    @Test
    void aTaskLastChangedByAnotherUserIsSavedFromAFreshReadAndRefusedFromAStaleOne() throws Exception {
        String task = "/tasks/" + web(template()) + "-Phase1-Task1";
        ObjectNode view = (ObjectNode) json("GET", task, null);
        // deepCopy leaves view untouched, so the later PUT can still send the fresh stamp read
        // from the server.
        ObjectNode stale = view.deepCopy().put("lastModifiedAt", "2025-12-31T00:00:00.000Z");
        HttpResponse<String> refused = call("PUT", task, stale.toString());
        // A lastModifiedAt that differs from the stored one gives 409 with a message naming the
        // user who last changed it.
        assertEquals(409, refused.statusCode());
        assertTrue(refused.body().contains("modified by someone"), refused.body());
        // The same edit sent with the fresh read's stamp is accepted.
        json("PUT", task, view.toString());
    }

    @Test
    void aTemplateVariableKeepsItsValueProviderOnCreate() throws Exception {
        String release = template();
        String variable = json("POST", "/api/v1/templates/" + release + "/variables", "{\"key\":\"env\",\"type\":\"xlrelease.StringVariable\","
                + "\"valueProvider\":{\"type\":\"xlrelease.ListOfStringValueProviderConfiguration\",\"values\":[\"dev\",\"prod\"]}}").get("id").asString();
        // Index 1 skips the imported "answer" variable, which comes first, and reads the one just
        // created.
        JsonNode stored = json("GET", "/api/v1/templates/" + release + "/variables", null).get(1);
        assertEquals(variable, stored.get("id").asString());
        assertEquals("prod", stored.get("valueProvider").get("values").get(1).asString());
    }

    /**
     * Imports a template whose script task was last changed by another user, with a notification
     * task and a user input task asking for its variable; gives its id.
     */
    private static String template() throws Exception {
        // The pre-increment gives the first call the title "Edits 1".
        String folder = json("POST", "/api/v1/folders/Applications", "{\"title\":\"Edits " + ++folders + "\"}").get("id").asString();
        String template = "{\"type\":\"xlrelease.Release\",\"id\":\"Applications/Release1\",\"title\":\"Edits\",\"status\":\"TEMPLATE\","
                + "\"variables\":[{\"type\":\"xlrelease.StringVariable\",\"id\":\"Applications/Release1/Variable1\",\"key\":\"answer\",\"value\":\"old\"}],"
                + "\"phases\":[{\"type\":\"xlrelease.Phase\",\"id\":\"Applications/Release1/Phase1\",\"title\":\"Run\",\"tasks\":["
                + "{\"type\":\"xlrelease.ScriptTask\",\"id\":\"Applications/Release1/Phase1/Task1\",\"title\":\"Script\",\"script\":\"print(1)\","
                + "\"$lastModifiedBy\":\"someone\",\"$lastModifiedAt\":\"2026-01-01T00:00:00.000Z\"},"
                + "{\"type\":\"xlrelease.NotificationTask\",\"id\":\"Applications/Release1/Phase1/Task2\",\"title\":\"Mail\",\"subject\":\"Hi\"},"
                + "{\"type\":\"xlrelease.UserInputTask\",\"id\":\"Applications/Release1/Phase1/Task3\",\"title\":\"Ask\",\"variables\":[\"Applications/Release1/Variable1\"]}]}]}";
        // Takes the id of the first element in the import response, turns its dashes into slashes
        // and prefixes "Applications/"; for example "Folder3-Release7" becomes
        // "Applications/Folder3/Release7".
        return "Applications/" + json("POST", "/api/v1/templates/import?folderId=" + folder, template).get(0).get("id").asString().replace('-', '/');
    }

    private static String web(String id) {
        // Inverse of the conversion in template(): "Applications/Folder3/Release7" becomes
        // "Folder3-Release7"; the id must start with "Applications/".
        return id.substring("Applications/".length()).replace('/', '-');
    }
}
