/*
 * Exercises the settings, configuration, variable, blackout, template and facet REST endpoints of
 * a server started by the base class. Most calls go through its json and call helpers. The local
 * upload helper builds a multipart body by hand and sends it with the admin's Basic credentials.
 * Within each test, later calls read back what earlier ones wrote: a template's id, a blackout's
 * id, a created configuration, and deletes that end in 404 or empty searches.
 */
package com.torrotro.xlrelease;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Settings, shared configurations, global variables, blackouts, facets and templates as
 * files, on a running server.
 */
class SettingsTest extends RunningServerTest {
    @Test
    void settingsSystemMessageAndCustomLogoAreReadAndWritten() throws Exception {
        // The polling interval reads 5000.
        assertEquals(5000, json("GET", "/settings/polling-interval", null).get("pollingInterval").asInt());
        assertEquals(200, call("GET", "/settings/features", null).statusCode());
        // The system message is written through the v1 config API and read back through the
        // settings endpoint.
        json("PUT", "/api/v1/config/systemMessage", "{\"id\":\"Configuration/settings/SystemMessageSettings\",\"enabled\":true,\"title\":\"T\",\"message\":\"Tonight\"}");
        assertEquals("Tonight", json("GET", "/settings/system-message", null).get("message").asString());

        // A text/plain file named logo.txt is refused with 400, while an image/png upload is
        // accepted.
        assertEquals(400, upload("/settings/custom-logo/upload", "logo.txt", "text/plain", "text").statusCode());
        assertEquals(200, upload("/settings/custom-logo/upload", "logo.png", "image/png", "png-bytes").statusCode());
        // The download returns exactly the uploaded part content.
        assertEquals("png-bytes", call("GET", "/settings/custom-logo/download", null).body());
        call("DELETE", "/settings/custom-logo", null);
        // After the delete, the download answers 404.
        assertEquals(404, call("GET", "/settings/custom-logo/download", null).statusCode());
    }

    @Test
    void sharedConfigurationsAreMaskedAndGlobalVariablesAndBlackoutsKept() throws Exception {
        // A registry configuration whose nested Docker credential carries a password, used to
        // check masking.
        JsonNode created = json("POST", "/configurations", "{\"type\":\"xlrelease.RemoteRunnerRegistrySettings\",\"title\":\"registry\","
                + "\"properties\":{\"title\":\"registry\",\"dockerAuth\":[{\"type\":\"xlrelease.DockerRegistryAuth\",\"registry\":\"r.example\",\"username\":\"u\",\"password\":\"s3cret\"}]}}");
        String id = created.get("id").asString();
        // The create response shows the password as ******** and nowhere contains the value sent.
        assertTrue(created.toString().contains("\"password\":\"********\"") && !created.toString().contains("s3cret"), created.toString());
        assertTrue(call("GET", "/api/v1/config/" + id, null).body().contains("\"password\":\"********\""));
        // The status check of the masked configuration reports no success.
        assertTrue(!json("POST", "/configurations/status", created.toString()).get("success").asBoolean());
        assertEquals("[]", call("GET", "/configurations/references/" + id, null).body());
        // The DELETE path is the id without its Configuration/ prefix and with each remaining
        // slash turned into a dash; for example, an id Configuration/x/y becomes x-y.
        assertEquals(204, call("DELETE", "/configurations/" + id.substring("Configuration/".length()).replace('/', '-'), null).statusCode());

        json("POST", "/api/v1/config/globalVariables", "{\"key\":\"env\",\"type\":\"xlrelease.StringVariable\",\"value\":\"prod\"}");
        // Global variable values are returned as a map keyed by the ${name} form: env becomes
        // ${env}.
        assertEquals("{\"${env}\":\"prod\"}", call("GET", "/api/v1/config/globalVariableValues", null).body());

        // The window has already started and ends far ahead, so the current time lies inside it.
        String blackout = json("POST", "/api/v1/blackouts", "{\"label\":\"freeze\",\"startDate\":\"2020-01-01T00:00:00Z\",\"endDate\":\"2099-01-01T00:00:00Z\"}").get("id").asString();
        assertEquals("true", call("GET", "/api/v1/blackouts/withinBlackout", null).body());
        // The encoded from value decodes to a slash-separated date and a time; the one blackout is
        // found there.
        assertEquals(1, json("GET", "/api/v1/blackouts?from=2030%2F01%2F01%2000%3A00", null).size());
        // Moving the start into the future puts the current time outside the window, so
        // withinBlackout turns false.
        json("PUT", "/api/v1/blackouts/" + blackout, "{\"label\":\"freeze\",\"startDate\":\"2098-01-01T00:00:00Z\",\"endDate\":\"2099-01-01T00:00:00Z\"}");
        assertEquals("false", call("GET", "/api/v1/blackouts/withinBlackout", null).body());
        assertEquals(204, call("DELETE", "/api/v1/blackouts/" + blackout, null).statusCode());
    }

    @Test
    void templatesGoToAZipAndBackAndFacetsAreKeptOnTasks() throws Exception {
        String template = json("POST", "/api/v1/templates", "{\"title\":\"Shipped\",\"status\":\"TEMPLATE\"}").get("id").asString();
        // The export is read as bytes, because a zip is binary and a String handler would decode
        // it.
        HttpResponse<byte[]> export = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(admin.url("/api/v1/templates/" + template + "/export")))
                .header("Authorization", HttpClientSession.basic("admin", "secret")).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("application/zip", export.headers().firstValue("Content-Type").orElse(""));
        Path zip = Files.write(temp.resolve("shipped.xlr"), export.body());
        // Reading the zip as ISO_8859_1 maps each byte to one char, and upload encodes the body
        // with the same charset, so the part carries the original bytes unchanged.
        JsonNode imported = JSON.readTree(upload("/upload/templates/zip?folderId=Applications", "shipped.xlr", "application/zip", Files.readString(zip, StandardCharsets.ISO_8859_1)).body());
        assertEquals("Shipped", imported.get(0).get("title").asString());

        String unknownType = "{\"type\":\"xlrelease.Release\",\"id\":\"Applications/Release1\",\"title\":\"Odd\",\"status\":\"TEMPLATE\",\"phases\":[{\"type\":\"xlrelease.Phase\","
                + "\"id\":\"Applications/Release1/Phase1\",\"title\":\"P\",\"tasks\":[{\"type\":\"acme.Unknown\",\"id\":\"Applications/Release1/Phase1/Task1\",\"title\":\"Odd\"}]}]}";
        JsonNode warned = json("POST", "/api/v1/templates/import?folderId=Applications", unknownType);
        // A task of type acme.Unknown still imports, but the result carries at least one warning.
        assertTrue(warned.get(0).get("warnings").size() > 0, warned.toString());

        // The task id is built from the first phase's id plus /Task1; for a phase X/Phase1 it is
        // X/Phase1/Task1.
        String task = json("GET", "/api/v1/templates/" + template, null).get("phases").get(0).get("id").asString() + "/Task1";
        // Cutting at the last slash gives the phase id again, and the task is posted to that
        // phase's tasks endpoint.
        json("POST", "/api/v1/tasks/" + task.substring(0, task.lastIndexOf('/')) + "/tasks", "{\"type\":\"xlrelease.Task\",\"id\":\"" + task + "\",\"title\":\"Work\"}");
        // The stored id of the new task is read back from the template and used as the facet's
        // target.
        String taskId = json("GET", "/api/v1/templates/" + template, null).get("phases").get(0).get("tasks").get(0).get("id").asString();
        String facet = json("POST", "/api/v1/facets", "{\"type\":\"xlrelease.ConfigurationFacet\",\"targetId\":\"" + taskId + "\"}").get("id").asString();
        assertEquals(1, json("POST", "/api/v1/facets/search", "{\"targetId\":\"" + taskId + "\"}").size());
        assertEquals(204, call("DELETE", "/api/v1/facets/" + facet, null).statusCode());
        // After the delete, a search on the same target finds nothing.
        assertEquals(0, json("POST", "/api/v1/facets/search", "{\"targetId\":\"" + taskId + "\"}").size());
    }

    /**
     * Sends one multipart part named file with the given filename, type and content, separated by
     * the fixed boundary b. The body is encoded as ISO_8859_1, so each char of the content becomes
     * exactly one byte.
     */
    private static HttpResponse<String> upload(String path, String filename, String type, String content) throws Exception {
        String body = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\nContent-Type: " + type + "\r\n\r\n" + content + "\r\n--b--\r\n";
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(admin.url(path)))
                .header("Authorization", HttpClientSession.basic("admin", "secret")).header("Content-Type", "multipart/form-data; boundary=b")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.ISO_8859_1)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
