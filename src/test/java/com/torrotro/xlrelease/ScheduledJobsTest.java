/*
 * Exercises the server's scheduled jobs: overdue and due-soon notices, the purge of archived
 * releases and the aborting of old active releases. The class restarts the server on an H2 file
 * database in AUTO_SERVER mode, so sql can reach the same database over JDBC and age a release by
 * shifting its dates. The archiving settings put every job on a two-second schedule, and the tests
 * then poll the public API with await until a job's effect appears.
 */
package com.torrotro.xlrelease;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Overdue and due-soon notices, the purge of archived releases and the release clean-up on a running server. */
class ScheduledJobsTest extends RunningServerTest {
    static String template;

    /** The server again, with its database open to this test too, so that the test can make releases old. */
    @BeforeAll
    static void restartWithSharedDatabase() throws Exception {
        // Replaces the server the base class started; JUnit runs this class's before-all after the
        // inherited one.
        stopServer();
        Files.delete(temp.resolve("conf/logback-access.xml"));
        ServerHome home = new ServerHome(temp);
        // Overwrites the conf file with only the database URL; AUTO_SERVER=TRUE lets a second
        // process open the same H2 file while the server holds it.
        Files.writeString(home.path("conf/xl-release.conf"), "xl.database.db-url = \"jdbc:h2:file:./repository/xl-release;AUTO_SERVER=TRUE\"\n");
        int port = ServerHome.freePort();
        home.configure("http.port", String.valueOf(port));
        server = home.start(true);
        home.awaitOutput(server, "Release has started on port " + port);
        admin = new HttpClientSession(port, "admin", "secret");
        String folder = json("POST", "/api/v1/folders/Applications", "{\"title\":\"Scheduled\"}").get("id").asString();
        // The single manual task has no owner, so every release started from this template waits
        // on it and stays IN_PROGRESS until a job changes it.
        template = json("POST", "/api/v1/templates/import?folderId=" + folder, "{\"type\":\"xlrelease.Release\",\"id\":\"Applications/Release1\","
                + "\"title\":\"Deploy\",\"status\":\"TEMPLATE\",\"phases\":[{\"type\":\"xlrelease.Phase\",\"id\":\"Applications/Release1/Phase1\","
                + "\"title\":\"Build\",\"tasks\":[{\"type\":\"xlrelease.Task\",\"id\":\"Applications/Release1/Phase1/Task1\",\"title\":\"Approve\"}]}]}")
                .get(0).get("id").asString();
        json("PUT", "/settings/ci/Configuration/settings/ArchivingSettings", "{\"type\":\"xlrelease.ArchivingSettings\",\"enabled\":true,"
                + "\"preArchivingEnabled\":true,\"releaseAgeToDeleteFromJcr\":720,\"archivingJobCronSchedule\":\"*/2 * * * * *\","
                + "\"purgingEnabled\":true,\"maximumArchiveRetentionPeriod\":1,\"purgingJobCronSchedule\":\"*/2 * * * * *\",\"exportOnPurgeEnabled\":true,"
                + "\"purgeExportPath\":\"" + temp.resolve("purged") + "\",\"releaseCleanupEnabled\":true,\"releaseAgeToAbort\":1,"
                + "\"releaseCleanupCronSchedule\":\"*/2 * * * * *\"}");
    }

    static String start(String title) throws Exception {
        return json("POST", "/api/v1/templates/" + template + "/start", "{\"releaseTitle\":\"" + title + "\"}").get("id").asString();
    }

    /**
     * The statement must take the release id as its only parameter and change exactly one row, or
     * the assertion fails.
     */
    static void sql(String statement, String releaseId) throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:h2:file:" + temp.resolve("repository/xl-release") + ";AUTO_SERVER=TRUE", "sa", "")) {
            var update = db.prepareStatement(statement);
            update.setString(1, releaseId);
            assertEquals(1, update.executeUpdate());
        }
    }

    /** Waits up to a minute for the answer to the GET to contain the text. */
    static void await(String path, String text) throws Exception {
        // Polls every 500 ms and fails with the path and text after a minute.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!call("GET", path, null).body().contains(text)) {
            assertTrue(System.currentTimeMillis() < deadline, path + " never gave " + text);
            Thread.sleep(500);
        }
    }

    @Test
    void overdueAndDueSoonReleasesAndTasksAreNotified() throws Exception {
        // The internal REST takes start and due dates in the past here, so the release is overdue
        // once it is started.
        String web = json("POST", "/releases", "{\"title\":\"Late\",\"templateId\":\"" + template + "\","
                + "\"scheduledStartDate\":\"2020-01-01T10:00:00.000Z\",\"dueDate\":\"2020-01-02T10:00:00.000Z\"}").get("id").asString();
        String late = json("POST", "/releases/" + web + "/start", null).get("id").asString();
        String onTime = start("On time");
        json("PUT", "/api/v1/tasks/" + late + "/Phase1/Task1", "{\"title\":\"Approve\",\"dueDate\":\"2020-01-02T10:00:00.000Z\"}");
        // A due date 1200 seconds ahead, which the test expects to count as due soon but not
        // overdue.
        String soon = java.time.Instant.now().plusSeconds(1200).toString();
        json("PUT", "/api/v1/tasks/" + onTime + "/Phase1/Task1", "{\"title\":\"Approve\",\"dueDate\":\"" + soon + "\"}");

        await("/api/v1/tasks/" + onTime + "/Phase1/Task1", "\"dueSoonNotified\":\"true\"");
        await("/api/v1/releases/" + late, "\"overdueNotified\":\"true\"");
        JsonNode lateRelease = json("GET", "/api/v1/releases/" + late, null);
        // The notice flags read as the strings "true" and "false"; the late release's task is
        // flagged too, while neither the on-time release nor its task is.
        assertEquals("true", lateRelease.get("phases").get(0).get("tasks").get(0).get("overdueNotified").asString());
        JsonNode onTimeRelease = json("GET", "/api/v1/releases/" + onTime, null);
        assertEquals("false", onTimeRelease.get("overdueNotified").asString());
        assertEquals("false", onTimeRelease.get("phases").get(0).get("tasks").get(0).get("overdueNotified").asString());
    }

    @Test
    void archivedReleasesPastRetentionArePurgedAfterTheirExport() throws Exception {
        String old = start("Old archived");
        String young = start("Young archived");
        for (String release : new String[]{old, young}) {
            json("POST", "/api/v1/releases/" + release + "/abort", "{\"abortComment\":\"done\"}");
            assertEquals(204, call("POST", "/api/v1/releases/" + release + "/archive", null).statusCode());
            await("/api/v1/releases/" + release + "/archived", "\"id\"");
        }
        // Moves the old release's end date two days back, past the retention of 1; the young one
        // keeps its recent end date.
        sql("UPDATE XLR_ARCHIVED_RELEASES SET END_DATE = END_DATE - INTERVAL '2' DAY WHERE RELEASE_ID = ?", old);

        // A purged archive answers "not found", and its export must already hold the release's
        // JSON under purged/, with its id as the file name.
        await("/api/v1/releases/" + old + "/archived", "not found");
        assertEquals(200, call("GET", "/api/v1/releases/" + young + "/archived", null).statusCode());
        assertTrue(Files.readString(temp.resolve("purged/" + old + ".json")).contains("\"title\":\"Old archived\""));
    }

    @Test
    void activeReleasesPastTheAgeToAbortAreAborted() throws Exception {
        String old = start("Old active");
        String young = start("Young active");
        // Only the old release's start date moves two days back, so the clean-up aborts it and
        // leaves the young one IN_PROGRESS.
        sql("UPDATE XLR_RELEASES SET START_DATE = START_DATE - INTERVAL '2' DAY WHERE RELEASE_ID = ?", old);

        await("/api/v1/releases/" + old, "\"status\":\"ABORTED\"");
        assertEquals("IN_PROGRESS", json("GET", "/api/v1/releases/" + young, null).get("status").asString());
    }
}
