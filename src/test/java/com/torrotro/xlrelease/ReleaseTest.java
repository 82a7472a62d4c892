/*
 * Drives folders, templates and releases through both the public /api/v1 endpoints and the
 * internal REST paths of the shared running server. Calls go through the base class: json demands
 * status 200 and parses the answer, while call returns the raw response so that error codes and
 * plain bodies can be checked. Two id forms meet here: the internal REST answers web ids joined
 * with '-', while the public API takes slash paths under "Applications/".
 */
package com.torrotro.xlrelease;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Folders, templates and releases through the public API and the internal REST of a running server. */
class ReleaseTest extends RunningServerTest {
    @Test
    void foldersAreCreatedFoundRenamedMovedAndDeletedWithTheirVariables() throws Exception {
        String sales = json("POST", "/api/v1/folders/Applications", "{\"title\":\"Sales\"}").get("id").asString();
        String marketing = json("POST", "/api/v1/folders/Applications", "{\"title\":\"Marketing\"}").get("id").asString();
        String europe = json("POST", "/api/v1/folders/" + sales, "{\"title\":\"Europe\"}").get("id").asString();

        // find takes a path of titles under the root, so "Sales" finds the folder just made.
        assertEquals(sales, json("GET", "/api/v1/folders/find?path=Sales", null).get("id").asString());
        // The new name is URL-encoded, %20 being the space in "Sales EU".
        assertEquals(204, call("POST", "/api/v1/folders/" + sales + "/rename?newName=Sales%20EU", null).statusCode());
        assertEquals("Sales EU", json("GET", "/api/v1/folders/" + sales, null).get("title").asString());
        // Moving gives the folder a new id under its new parent, so later calls must use the id
        // from this answer rather than europe.
        String moved = json("POST", "/api/v1/folders/" + europe + "/move?newParentId=" + marketing, null).get("id").asString();
        assertTrue(moved.startsWith(marketing + "/"), moved);
        assertTrue(call("GET", "/api/v1/folders/" + marketing + "/list", null).body().contains("\"title\":\"Europe\""));
        assertEquals(204, call("DELETE", "/api/v1/folders/" + moved, null).statusCode());
        // Deleting the only child leaves the parent's list as an empty JSON array.
        assertEquals("[]", call("GET", "/api/v1/folders/" + marketing + "/list", null).body());

        json("POST", "/api/v1/folders/" + sales + "/variables", "{\"key\":\"region\",\"value\":\"eu\",\"type\":\"xlrelease.StringVariable\"}");
        // The values come back as one object keyed by the ${...} reference form of each variable's
        // key.
        assertEquals("{\"${region}\":\"eu\"}", call("GET", "/api/v1/folders/" + sales + "/variableValues", null).body());
        assertEquals(200, call("GET", "/api/v1/folders/" + sales + "/teams", null).statusCode());
    }

    @Test
    void templatesAreWrittenCopiedSearchedAndMakeReleases() throws Exception {
        String folder = json("POST", "/api/v1/folders/Applications", "{\"title\":\"Templates\"}").get("id").asString();
        // A template without a title is refused with 400.
        assertEquals(400, call("POST", "/api/v1/templates?folderId=" + folder, "{\"status\":\"TEMPLATE\"}").statusCode());
        String template = json("POST", "/api/v1/templates?folderId=" + folder, "{\"title\":\"Deploy\",\"status\":\"TEMPLATE\"}").get("id").asString();
        JsonNode updated = json("PUT", "/api/v1/templates/" + template, "{\"title\":\"Deploy App\",\"status\":\"TEMPLATE\",\"tags\":[\"web\"]}");
        assertEquals("Deploy App", updated.get("title").asString());
        json("POST", "/api/v1/templates/" + template + "/variables", "{\"key\":\"version\",\"value\":\"1.0\",\"type\":\"xlrelease.StringVariable\"}");
        assertEquals("version", json("GET", "/api/v1/templates/" + template + "/variables", null).get(0).get("key").asString());

        String copy = json("POST", "/api/v1/templates/" + template + "/copy", "{\"title\":\"Deploy Copy\"}").get("id").asString();
        // The public list filters on the title query, and the internal search must list the copy
        // made just before.
        assertTrue(call("GET", "/api/v1/templates?title=Deploy%20App", null).body().contains("\"title\":\"Deploy App\""));
        assertTrue(call("GET", "/releases/templates/search", null).body().contains("\"title\":\"Deploy Copy\""));
        assertEquals(204, call("DELETE", "/api/v1/templates/" + copy, null).statusCode());
        assertEquals(404, call("GET", "/api/v1/templates/" + copy, null).statusCode());

        // create leaves the release PLANNED and fills the version variable from the given map.
        JsonNode planned = json("POST", "/api/v1/templates/" + template + "/create", "{\"releaseTitle\":\"Deploy 1.0\",\"variables\":{\"version\":\"1.0\"}}");
        assertEquals("PLANNED", planned.get("status").asString());
        // No tasks were added to this template, and the release started from it is already
        // COMPLETED in the answer.
        JsonNode started = json("POST", "/api/v1/templates/" + template + "/start", "{\"releaseTitle\":\"Deploy 1.1\"}");
        assertEquals("COMPLETED", started.get("status").asString());
    }

    @Test
    void releasesAreSearchedStartedAbortedRestartedAndCarryAttachments() throws Exception {
        String folder = json("POST", "/api/v1/folders/Applications", "{\"title\":\"Releases\"}").get("id").asString();
        String imported = "{\"type\":\"xlrelease.Release\",\"id\":\"Applications/Release1\",\"title\":\"With Task\",\"status\":\"TEMPLATE\","
                + "\"phases\":[{\"type\":\"xlrelease.Phase\",\"id\":\"Applications/Release1/Phase1\",\"title\":\"Build\","
                + "\"tasks\":[{\"type\":\"xlrelease.Task\",\"id\":\"Applications/Release1/Phase1/Task1\",\"title\":\"Approve\",\"owner\":\"admin\"}]}]}";
        // The template id is kept in the web form the import answers, since it is handed to the
        // internal REST below.
        String template = json("POST", "/api/v1/templates/import?folderId=" + folder, imported).get(0).get("id").asString();
        // The internal REST takes ids in their web form and dates from the form.
        JsonNode release = json("POST", "/releases", "{\"title\":\"Release 1\",\"templateId\":\"" + template + "\","
                + "\"scheduledStartDate\":\"2030-01-01T10:00:00.000Z\",\"dueDate\":\"2030-01-02T10:00:00.000Z\"}");
        String webId = release.get("id").asString();
        // Turns the web id back into the path form of the public API, e.g. "Folder1-Release1"
        // becomes "Applications/Folder1/Release1".
        String id = "Applications/" + webId.replace('-', '/');

        // Starting through the internal REST makes the template's manual task "Approve" the first
        // active task.
        assertEquals("IN_PROGRESS", json("POST", "/releases/" + webId + "/start", null).get("status").asString());
        assertEquals("Approve", json("GET", "/api/v1/releases/" + id + "/active-tasks", null).get(0).get("title").asString());
        assertTrue(call("POST", "/api/v1/releases/search", "{\"title\":\"Release 1\"}").body().contains("\"title\":\"Release 1\""));
        // The count holds a total and a tally per status; the single started release is tallied
        // under IN_PROGRESS.
        JsonNode count = json("POST", "/api/v1/releases/count", "{\"title\":\"Release 1\"}");
        assertEquals(1, count.get("total").asInt());
        assertEquals(1, count.get("byStatus").get("IN_PROGRESS").asInt());
        assertEquals(200, call("GET", "/dependencies/" + webId + "/tree", null).statusCode());

        // The multipart body is written by hand with the boundary "b": one part named file,
        // holding notes.txt with the text "release notes", closed by "--b--".
        HttpResponse<String> upload = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(admin.url("/upload/attachment/" + webId)))
                .header("Authorization", HttpClientSession.basic("admin", "secret"))
                .header("Content-Type", "multipart/form-data; boundary=b")
                .POST(HttpRequest.BodyPublishers.ofString("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"notes.txt\"\r\n"
                        + "Content-Type: text/plain\r\n\r\nrelease notes\r\n--b--\r\n", StandardCharsets.UTF_8)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, upload.statusCode(), upload.body());
        // The upload lands on the release, whose first attachment id then serves the download,
        // which must give back the same text.
        String attachment = json("GET", "/api/v1/releases/" + id, null).get("attachments").get(0).get("id").asString();
        assertEquals("release notes", call("GET", "/api/v1/releases/attachments/" + attachment, null).body());

        assertEquals("ABORTED", json("POST", "/api/v1/releases/" + id + "/abort", "{\"abortComment\":\"stop\"}").get("status").asString());
        // Aborting a release that is already aborted is refused with 400.
        assertEquals(400, call("POST", "/api/v1/releases/" + id + "/abort", "{\"abortComment\":\"again\"}").statusCode());
        assertEquals(204, call("DELETE", "/api/v1/releases/" + id, null).statusCode());
        assertEquals(404, call("GET", "/api/v1/releases/" + id, null).statusCode());
    }

    @Test
    void variableRulesAndSearchFiltersAreApplied() throws Exception {
        String folder = json("POST", "/api/v1/folders/Applications", "{\"title\":\"Rules\"}").get("id").asString();
        // The description's ${used} reference is what brings the variable "used" into the
        // template, as the list read below shows.
        String template = json("POST", "/api/v1/templates?folderId=" + folder, "{\"title\":\"Rules\",\"status\":\"TEMPLATE\",\"description\":\"uses ${used}\"}").get("id").asString();
        String variables = "/api/v1/templates/" + template + "/variables";
        // Variables without a key, or with an id given by the caller, are refused with 400.
        assertEquals(400, call("POST", variables, "{\"value\":\"no key\"}").statusCode());
        assertEquals(400, call("POST", variables, "{\"id\":\"Variable1\",\"key\":\"preset\"}").statusCode());
        // The description's reference made the variable; a second one of the same key is refused.
        assertEquals(400, call("POST", variables, "{\"key\":\"used\",\"value\":\"y\"}").statusCode());
        String used = json("GET", variables, null).get(0).get("id").asString();
        // The internal used check answers the text true for a referenced variable, and deleting
        // that variable while it is referenced is refused with 400.
        assertEquals("true", call("GET", "/api/v1/templates/" + used + "/used", null).body());
        assertEquals(400, call("DELETE", "/api/v1/templates/" + used, null).statusCode());

        // One planned and one completed release in this folder feed the filters below; the
        // template in the other folder is not a release and must not appear in any search.
        json("POST", "/api/v1/templates/" + template + "/create", "{\"releaseTitle\":\"Rules planned\",\"variables\":{\"used\":\"x\"}}");
        json("POST", "/api/v1/templates/" + template + "/start", "{\"releaseTitle\":\"Rules done\",\"variables\":{\"used\":\"x\"}}");
        String other = json("POST", "/api/v1/folders/Applications", "{\"title\":\"Other\"}").get("id").asString();
        json("POST", "/api/v1/templates?folderId=" + other, "{\"title\":\"Rules elsewhere\",\"status\":\"TEMPLATE\"}");
        // The title filter matches "rules" against "Rules ..." regardless of case, and the planned
        // and completed flags each keep one of the two releases.
        assertEquals(List.of("Rules planned"), titles("{\"title\":\"rules\",\"planned\":true}"));
        assertEquals(List.of("Rules done"), titles("{\"title\":\"rules\",\"completed\":true}"));
        // Filtering by parent folder and ordering by title puts "Rules done" before "Rules
        // planned".
        assertEquals(List.of("Rules done", "Rules planned"), titles("{\"parentId\":\"" + folder + "\",\"orderBy\":\"title\"}"));
        assertEquals(List.of(), titles("{\"title\":\"rules\",\"tags\":[\"missing\"]}"));
    }

    /**
     * Keeps the titles in the order the search answers them, so callers can compare ordered lists.
     */
    private static List<String> titles(String filters) throws Exception {
        List<String> titles = new ArrayList<>();
        json("POST", "/api/v1/releases/search", filters).forEach(release -> titles.add(release.get("title").asString()));
        return titles;
    }
}
