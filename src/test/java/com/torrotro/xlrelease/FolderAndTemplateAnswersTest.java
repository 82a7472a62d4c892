/*
 * Drives a running server over HTTP as an administrator and checks its answers about folders,
 * templates, releases, blackouts and settings. The helpers folder and template create items
 * through the API and return their ids, which later calls put into paths, while webId turns a
 * template id into its web form. The export download and the logo upload don't use the shared
 * string helpers: they build their own requests and send Basic credentials made by
 * HttpClientSession.basic.
 */
package com.torrotro.xlrelease;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The answers about folders, templates, releases, blackouts and settings, on a running server. */
class FolderAndTemplateAnswersTest extends RunningServerTest {

    @Test
    void aFolderPathStartsWithItsTopFolder() throws Exception {
        String alpha = folder("Applications", "Alpha");
        String sub = folder(alpha, "Sub");
        // The path starts below Applications, so the subfolder of Alpha is /Alpha/Sub and
        // Applications itself doesn't appear.
        assertEquals("/Alpha/Sub", call("GET", "/api/v1/folders/" + sub + "/path", null).body());
        assertEquals("/Alpha", call("GET", "/api/v1/folders/" + alpha + "/path", null).body());
    }

    @Test
    void folderPermissionsAreListedOnce() throws Exception {
        List<String> permissions = JSON.convertValue(json("GET", "/api/v1/folders/permissions", null), List.class);
        // A set as large as the list proves that no permission is repeated.
        assertEquals(permissions.size(), new HashSet<>(permissions).size(), permissions.toString());
        assertTrue(permissions.contains("folder#view") && permissions.contains("template#edit"), permissions.toString());
    }

    @Test
    void foldersListedWithPermissionsCarryThem() throws Exception {
        String parent = folder("Applications", "Decorated");
        folder(parent, "Child");
        // The child is the first entry listed, and only with decorateWithPermissions=true does it
        // carry a $metadata block holding permissions.
        JsonNode decorated = json("GET", "/api/v1/folders/" + parent + "/list?decorateWithPermissions=true", null).get(0);
        assertTrue(decorated.get("$metadata").get("security").get("permissions").toString().contains("\"folder#edit\""), decorated.toString());
        assertFalse(json("GET", "/api/v1/folders/" + parent + "/list?decorateWithPermissions=false", null).get(0).has("$metadata"));
    }

    @Test
    void aTemplateLogoShowsInItsViewAndIsFoundByItsOwnId() throws Exception {
        String one = webId(template("Applications", "Logo one"));
        String two = webId(template("Applications", "Logo two"));
        // The two templates get different logos, so the lookup below shows that each template's
        // view points to its own logo.
        assertEquals(200, upload("/upload/logo/" + one, "one.png", "image/png", "one-bytes").statusCode());
        assertEquals(200, upload("/upload/logo/" + two, "two.png", "image/png", "two-bytes").statusCode());
        String logo = json("GET", "/releases/" + one, null).get("logo").get("id").asString();
        assertEquals("one-bytes", call("GET", "/api/v1/templates/logo/" + logo, null).body());
        // A logo id made by appending -TemplateLogo0 to the template's web id answers 404; only
        // the id read from the view finds the logo.
        assertEquals(404, call("GET", "/api/v1/templates/logo/" + one + "-TemplateLogo0", null).statusCode());
    }

    @Test
    void theTemplateSearchExtensionShowsTheOriginTemplate() throws Exception {
        String template = template("Applications", "Origin");
        json("POST", "/api/v1/templates/" + template + "/create", "{\"releaseTitle\":\"From origin\"}");
        // The release created from the template is found by its title, and its template extension
        // names the template it came from.
        JsonNode found = json("POST", "/releases/search?extensions=template", "{\"title\":\"From origin\"}").get("cis").get(0);
        assertEquals("Origin", found.get("extensions").get("template").get("title").asString(), found.toString());
    }

    @Test
    void templatesAreExportedWithMetadataAndImportedWithWarningsForPasswordsThatCannotBeDecrypted() throws Exception {
        String template = template("Applications", "Secretive");
        json("POST", "/api/v1/templates/" + template + "/variables", "{\"key\":\"pw\",\"type\":\"xlrelease.PasswordStringVariable\",\"value\":\"hunter2\"}");
        HttpResponse<byte[]> export = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(admin.url("/api/v1/templates/" + template + "/export")))
                .header("Authorization", HttpClientSession.basic("admin", "secret")).build(), HttpResponse.BodyHandlers.ofByteArray());
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(export.body()));
        // Skips entries up to template.json, after which readAllBytes reads only that entry's
        // content.
        while (!zip.getNextEntry().getName().equals("template.json")) {
            zip.closeEntry();
        }
        JsonNode exported = JSON.readTree(zip.readAllBytes());
        assertTrue(exported.has("$metadata"), exported.toString());
        // The unchanged export imports with an empty warnings list.
        assertEquals(List.of(), JSON.convertValue(json("POST", "/api/v1/templates/import?folderId=Applications", exported.toString()).get(0).get("warnings"), List.class));

        ((ObjectNode) exported.get("variables").get(0)).put("value", "{aes}AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
        // The variable now holds a ciphertext this server cannot decrypt, so the import still
        // succeeds but warns about that value.
        JsonNode imported = json("POST", "/api/v1/templates/import?folderId=Applications", exported.toString()).get(0);
        assertTrue(imported.get("warnings").toString().contains("could not be decrypted"), imported.toString());
    }

    @Test
    void blackoutsAreFoundBetweenIsoDates() throws Exception {
        json("POST", "/api/v1/blackouts", "{\"label\":\"xmas\",\"startDate\":\"2031-12-24T00:00:00Z\",\"endDate\":\"2031-12-27T00:00:00Z\"}");
        // The upper bound carries a +01:00 offset, encoded as %2B so the plus survives the query
        // string; the blackout lies between both bounds.
        JsonNode found = json("GET", "/api/v1/blackouts?from=2031-12-24T00:00:00Z&to=2031-12-31T00:00:00.000%2B01:00", null);
        assertEquals(1, found.size(), found.toString());
    }

    @Test
    void creatingASettingsItemThatExistsConflicts() throws Exception {
        HttpResponse<String> created = call("POST", "/settings/ci/Configuration/settings/PollingSettings", "{\"type\":\"xlrelease.PollingSettings\",\"pollingInterval\":3000}");
        // PollingSettings already exists under Configuration/settings, so creating it again
        // answers 409 Conflict.
        assertEquals(409, created.statusCode(), created.body());
    }

    private static String folder(String parentId, String title) throws Exception {
        return json("POST", "/api/v1/folders/" + parentId, "{\"title\":\"" + title + "\"}").get("id").asString();
    }

    private static String template(String folderId, String title) throws Exception {
        return json("POST", "/api/v1/templates?folderId=" + folderId, "{\"title\":\"" + title + "\",\"status\":\"TEMPLATE\"}").get("id").asString();
    }

    private static String webId(String id) {
        // Drops the Applications/ prefix and turns the remaining slashes into dashes, so
        // Applications/A/B becomes A-B.
        return id.substring("Applications/".length()).replace('/', '-');
    }

    private static HttpResponse<String> upload(String path, String filename, String type, String content) throws Exception {
        // Builds a one-part multipart form by hand with the boundary b, which matches the
        // Content-Type header below; the closing --b-- ends the form.
        String body = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\nContent-Type: " + type + "\r\n\r\n" + content + "\r\n--b--\r\n";
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(admin.url(path)))
                .header("Authorization", HttpClientSession.basic("admin", "secret")).header("Content-Type", "multipart/form-data; boundary=b")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
