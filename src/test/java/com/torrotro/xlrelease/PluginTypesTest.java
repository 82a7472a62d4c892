/*
 * Runs the types of the acme test plug-in on a live server: a custom script task, a facet check, a
 * variable value provider and a configuration connection test. A before-all extension copies the
 * plug-in into ext/ so it is in place when the server starts. Each task test builds a one-phase
 * template in a folder of its own through release, gets a planned release, starts it, and polls
 * the task with awaitEnd until it completes or fails.
 */
package com.torrotro.xlrelease;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.RegisterExtension;

import tools.jackson.databind.JsonNode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The types of a plug-in in the server's ext/ (the test plug-in in package acme, classes
 * and scripts copied there from the test classes) on a running server.
 */
class PluginTypesTest extends RunningServerTest {
    private static final String TASK = "Applications/Release1/Phase1/Task1";

    /** Puts the plug-in into the home's ext/ before the server starts (after the home is made). */
    @RegisterExtension
    static final BeforeAllCallback PLUGIN = context -> FileUtils.copyDirectory(new File("target/test-classes/acme"), temp.resolve("ext/acme").toFile());

    @Test
    void aCustomScriptTaskOfThePluginRunsItsScriptAndSetsItsOutput() throws Exception {
        // The task's pythonScript is an acme.Greet object whose name input is Ann; the plug-in
        // script is expected to write "Hello Ann" into its greeting output.
        String release = release("[]", "{\"type\":\"xlrelease.CustomScriptTask\",\"id\":\"" + TASK + "\",\"title\":\"Greet\",\"owner\":\"admin\","
                + "\"pythonScript\":{\"type\":\"acme.Greet\",\"id\":\"" + TASK + "/PythonScript\",\"name\":\"Ann\"}}");
        json("POST", "/api/v1/releases/" + release + "/start", null);
        // awaitEnd hands back the last read even after its deadline, so a stuck task shows up as a
        // wrong status with the task JSON in the message.
        JsonNode task = awaitEnd(release + "/Phase1/Task1");
        assertEquals("COMPLETED", task.get("status").asString(), task.toString());
        assertEquals("Hello Ann", task.get("pythonScript").get("greeting").asString());
    }

    @Test
    void theFacetCheckOfThePluginPassesOrFailsAsItsScriptSays() throws Exception {
        // Each pass builds a new release, because the facet is attached to its task before the
        // start; ready true must let the task complete and ready false must fail it.
        for (String ready : List.of("true", "false")) {
            String release = release("[]", "{\"type\":\"xlrelease.ScriptTask\",\"id\":\"" + TASK + "\",\"title\":\"Deploy\",\"owner\":\"admin\","
                    + "\"checkAttributes\":true,\"script\":\"print 'deployed'\"}");
            json("POST", "/api/v1/facets", "{\"type\":\"acme.Environment\",\"targetId\":\"" + release + "/Phase1/Task1\",\"ready\":" + ready + "}");
            json("POST", "/api/v1/releases/" + release + "/start", null);
            assertEquals(ready.equals("true") ? "COMPLETED" : "FAILED", awaitEnd(release + "/Phase1/Task1").get("status").asString());
        }
    }

    @Test
    void aVariablesPossibleValuesComeFromThePluginsValueProviderScript() throws Exception {
        String release = release("[{\"type\":\"xlrelease.StringVariable\",\"id\":\"Applications/Release1/Variable1\",\"key\":\"choice\",\"requiresValue\":false,"
                + "\"valueProvider\":{\"type\":\"acme.Choices\",\"id\":\"Applications/Release1/Variable1/valueProvider\",\"prefix\":\"v\"}}]", "");
        // Compared as serialized JSON text, so both the order and the spacing of the answer
        // matter.
        assertEquals("[\"v1\",\"v2\"]", json("GET", "/api/v1/releases/" + release + "/Variable1/possibleValues", null).toString());
    }

    @Test
    void theConnectionTestOfAConfigurationTypeAnswersItsScriptsResult() throws Exception {
        // hasScript is true for the plug-in's acme.Server and false for the built-in
        // RemoteJobRunner; status reports success for an http URL and, for an ftp one, success
        // false with the script's error text.
        assertTrue(json("POST", "/configurations/hasScript", server("http://example")).asBoolean());
        assertFalse(json("POST", "/configurations/hasScript", "{\"type\":\"xlrelease.RemoteJobRunner\",\"title\":\"R\"}").asBoolean());
        assertTrue(json("POST", "/configurations/status", server("http://example")).get("success").asBoolean());
        JsonNode failed = json("POST", "/configurations/status", server("ftp://example"));
        assertFalse(failed.get("success").asBoolean());
        assertTrue(failed.get("errorText").asString().contains("Not a URL: ftp://example"), failed.toString());
    }

    /**
     * The URL goes into the JSON unescaped, so it must hold no quotes or backslashes.
     */
    private static String server(String url) {
        return "{\"type\":\"acme.Server\",\"title\":\"S\",\"properties\":{\"url\":\"" + url + "\"}}";
    }

    /** A release, created from an imported template of the variables and the tasks of one phase. */
    private static String release(String variables, String tasks) throws Exception {
        // The nanoTime in the title gives each call a folder with a distinct title, so repeated
        // calls in one test never share one.
        String folder = json("POST", "/api/v1/folders/Applications", "{\"title\":\"Plug-in " + System.nanoTime() + "\"}").get("id").asString();
        String template = "{\"type\":\"xlrelease.Release\",\"id\":\"Applications/Release1\",\"title\":\"Plug-in\",\"status\":\"TEMPLATE\","
                + "\"scriptUsername\":\"admin\",\"scriptUserPassword\":\"secret\",\"variables\":" + variables + ","
                + "\"phases\":[{\"type\":\"xlrelease.Phase\",\"id\":\"Applications/Release1/Phase1\",\"title\":\"Run\",\"tasks\":[" + tasks + "]}]}";
        // The import answers an array whose first id is in web form; turning '-' into '/' and
        // adding "Applications/" gives the path id, e.g. "Folder1-Release1" becomes
        // "Applications/Folder1/Release1".
        String id = "Applications/" + json("POST", "/api/v1/templates/import?folderId=" + folder, template).get(0).get("id").asString().replace('-', '/');
        // create rather than start leaves the release planned, so a test can add facets before
        // starting it.
        return json("POST", "/api/v1/templates/" + id + "/create", "{\"releaseTitle\":\"Plug-in\"}").get("id").asString();
    }

    /** Reads the task until it is completed or failed (it runs in the background), at most 30 seconds. */
    private static JsonNode awaitEnd(String taskId) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        JsonNode task = json("GET", "/api/v1/tasks/" + taskId, null);
        // Polls every 300 ms; the loop also ends at the deadline, returning whatever was last read
        // rather than failing.
        while (!List.of("COMPLETED", "FAILED").contains(task.get("status").asString()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(300);
            task = json("GET", "/api/v1/tasks/" + taskId, null);
        }
        return task;
    }
}
