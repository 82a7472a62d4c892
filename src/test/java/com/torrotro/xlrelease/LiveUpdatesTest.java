/*
 * Checks the server's event stream end to end: an admin connection listens on /sse while the test
 * follows a release, completes two of its manual tasks, unfollows it, and then follows the log of
 * the script task that runs third. Every line the stream sends goes into a shared list, which
 * await re-reads until a wanted line shows up or 30 seconds pass. The last check relies on the
 * unfollow: once the release is no longer followed, its later changes must not reach the stream.
 */
package com.torrotro.xlrelease;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LiveUpdatesTest extends RunningServerTest {

    @Test
    void theEventStreamCarriesTheChangesOfFollowedReleasesAndTheOutputOfFollowedLogs() throws Exception {
        String folder = json("POST", "/api/v1/folders/Applications", "{\"title\":\"Live\"}").get("id").asString();
        // The third task sleeps four seconds before printing, which leaves time to find its
        // execution and follow its log before "logged" is written.
        String template = "Applications/" + json("POST", "/api/v1/templates/import?folderId=" + folder, "{\"type\":\"xlrelease.Release\",\"id\":\"Applications/Release1\","
                + "\"title\":\"Live\",\"status\":\"TEMPLATE\",\"scriptUsername\":\"admin\",\"scriptUserPassword\":\"secret\",\"phases\":[{\"type\":\"xlrelease.Phase\","
                + "\"id\":\"Applications/Release1/Phase1\",\"title\":\"Run\",\"tasks\":[" + task(1, "xlrelease.Task", "") + "," + task(2, "xlrelease.Task", "") + ","
                + task(3, "xlrelease.ScriptTask", ",\"script\":\"import time\\ntime.sleep(4)\\nprint('logged')\\n\"") + "]}]}").get(0).get("id").asString().replace('-', '/');
        String release = json("POST", "/api/v1/templates/" + template + "/start", "{\"releaseTitle\":\"Live 1\"}").get("id").asString();
        // A copy-on-write list, because the HTTP client's thread appends stream lines while the
        // test thread reads them.
        List<String> lines = new CopyOnWriteArrayList<>();
        HttpClient.newHttpClient().sendAsync(HttpRequest.newBuilder(URI.create(admin.url("/sse"))).header("Authorization", HttpClientSession.basic("admin", "secret"))
                .header("Accept", "text/event-stream").build(), HttpResponse.BodyHandlers.ofLines()).thenAccept(response -> response.body().forEach(lines::add));

        // Gives the asynchronous stream time to connect, so the follow and the task changes are
        // not sent before anyone listens.
        Thread.sleep(1000);
        assertEquals(204, call("POST", "/releases/" + release + "/follow", null).statusCode());
        json("POST", "/api/v1/tasks/" + release + "/Phase1/Task1/complete", "{\"comment\":\"done\"}");
        json("POST", "/api/v1/tasks/" + release + "/Phase1/Task2/complete", "{\"comment\":\"done\"}");
        assertEquals(204, call("DELETE", "/releases/" + release + "/follow", null).statusCode());
        // Task2 is the last change made while the release is followed, so once its line arrives,
        // the Task1 line sent before it is checked.
        await(() -> lines.contains("data: " + release + "/Phase1/Task2"));
        assertTrue(lines.contains("event: TaskUpdatedEvent") && lines.contains("data: " + release + "/Phase1/Task1"), lines.toString());

        String task3 = release + "/Phase1/Task3";
        // Task3 starts running after Task2 is completed; its execution id is needed to follow its
        // log.
        await(() -> json("GET", "/tasks/" + task3 + "/executions", null).size() == 1);
        String execution = json("GET", "/tasks/" + task3 + "/executions", null).get(0).get("id").asString();
        assertEquals(204, call("POST", "/tasks/" + task3 + "/execution/" + execution + "/log/follow", null).statusCode());
        await(() -> lines.contains("data: logged"));
        await(() -> json("GET", "/api/v1/releases/" + release, null).get("status").asString().equals("COMPLETED"));
        Thread.sleep(1000);
        // After completion, a second's wait lets late events arrive; none may be a release update
        // or a comment on Task3, since the release was unfollowed.
        assertFalse(lines.stream().anyMatch(line -> line.contains("ReleaseUpdatedEvent") || line.contains(task3 + "/Comment")), lines.toString());
    }

    /**
     * more is pasted in raw after the owner, so it must be empty or begin with a comma.
     */
    private static String task(int number, String type, String more) {
        return "{\"type\":\"" + type + "\",\"id\":\"Applications/Release1/Phase1/Task" + number + "\",\"title\":\"Task " + number + "\",\"owner\":\"admin\"" + more + "}";
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 200 ms; an exception from the condition ends the wait at once, and passing 30
     * seconds fails with "timed out".
     */
    private static void await(Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.holds()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(200);
        }
    }
}
