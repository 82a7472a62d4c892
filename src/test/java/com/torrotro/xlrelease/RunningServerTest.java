package com.torrotro.xlrelease;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The base of the tests that call a server started for their class, set up with admin password "secret". */
abstract class RunningServerTest {
    static final JsonMapper JSON = JsonMapper.builder().build();

    @TempDir
    static Path temp;
    static Process server;
    static HttpClientSession admin;

    @BeforeAll
    static void startServer() throws Exception {
        ServerHome home = new ServerHome(temp);
        assertEquals(0, home.run(SetupWizardTest.SIMPLE_SETUP, "-setup").exitCode());
        int port = ServerHome.freePort();
        home.configure("http.port", String.valueOf(port));
        server = home.start(true);
        home.awaitOutput(server, "Release has started on port " + port);
        admin = new HttpClientSession(port, "admin", "secret");
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.destroy();
        server.waitFor(60, TimeUnit.SECONDS);
    }

    /** Calls as the admin; a call that takes a body gets an empty JSON object when none is given. */
    static HttpResponse<String> call(String method, String path, String body) throws Exception {
        return admin.send(method, path, body == null && !method.equals("GET") && !method.equals("DELETE") ? "{}" : body);
    }

    /** Calls as the admin, expecting 200, and reads the JSON answer. */
    static JsonNode json(String method, String path, String body) throws Exception {
        HttpResponse<String> response = call(method, path, body);
        assertEquals(200, response.statusCode(), method + " " + path + ": " + response.body());
        return JSON.readTree(response.body());
    }
}
