/*
 * Starts a real server from a temporary home in three ways and checks its startup, its protocols
 * and how it refuses to start. The first test starts without configuration, answers the
 * interactive setup on standard input, and then checks routing, the version check, the access log
 * and shutdown. The second runs the setup with SSL, enables HTTP/2 and a plain admin password,
 * then talks HTTPS through a client that accepts any certificate. The third runs with a wrong key
 * store password and without the --add-opens options and reads the server's output for the refusal
 * messages. Each test has its own home and stops its own process.
 */
package com.torrotro.xlrelease;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerStartTest {
    /** Basic credentials of the admin that the detailed setups below create. */
    private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin1".getBytes(StandardCharsets.UTF_8));

    @TempDir
    Path temp;

    @Test
    void withoutConfigurationRunsTheSetupThenListensServesThroughResteasyLogsRequestsAndStopsOnSigterm() throws Exception {
        // Each test gets its own temporary folder, so the three homes never share configuration or
        // output.
        ServerHome home = new ServerHome(temp);
        int port = ServerHome.freePort();
        // No -setup option and no configuration: the server runs the setup itself and keeps
        // running once it is answered.
        Process server = home.start(true);
        // Detailed setup: admin password, new key without password, no SSL, then the HTTP settings.
        ServerHome.answer(server, "no\nadmin1\nadmin1\nyes\n\n\nno\n127.0.0.1\n" + port + "\n\n\n\n\nyes\n");
        try {
            home.awaitOutput(server, "Release has started on port " + port);
            // The start detected the missing configuration, which is why it went through the
            // setup.
            assertTrue(home.output().contains("Configuration not found..."));
            HttpClient client = HttpClient.newHttpClient();

            // An unknown path, sent with valid credentials, must give 404 rather than an
            // authentication failure.
            HttpResponse<String> unknown = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/no/such/path"))
                    .header("Authorization", ADMIN).build(), HttpResponse.BodyHandlers.ofString());
            HttpResponse<String> oldClient = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/x?xlrv=0.1"))
                    .header("Authorization", ADMIN).build(), HttpResponse.BodyHandlers.ofString());

            assertEquals(404, unknown.statusCode());
            assertEquals(410, oldClient.statusCode());
            // The 410 body names the outdated version the client sent, 0.1.
            assertTrue(oldClient.body().startsWith("Release version changed : you are using 0.1"), oldClient.body());
            // Gives the access log time to hold the request lines before the file is read.
            Thread.sleep(500);
            String accessLog = Files.readString(home.path("log/access.log"));
            // The line shows the authenticated user admin and the request line with status 404, so
            // logging runs after authentication.
            assertTrue(accessLog.contains(" - admin [") && accessLog.contains("\"GET /no/such/path HTTP/1.1\" 404"), accessLog);
        } finally {
            // destroy runs in finally, so the server is stopped even when an assertion fails.
            server.destroy();
        }
        assertTrue(server.waitFor(60, TimeUnit.SECONDS));
        // The server printed its shutdown message, so stopping the process went through its
        // orderly shutdown.
        assertTrue(home.output().contains("Release is shutting down"), home.output());
    }

    @Test
    void servesHttpsWithHttp2AndEncryptsPlainPasswordsOfTheConfiguration() throws Exception {
        ServerHome home = new ServerHome(temp);
        int port = ServerHome.freePort();
        // Detailed setup with SSL and a generated self-signed key store, context root /xlr.
        ServerHome.Result setup = home.run("no\nadmin1\nadmin1\nyes\n\n\nyes\nyes\nno\n0.0.0.0\n" + port + "\nxlr\n\n\n\nyes\n", "-setup");
        // Setup is run as a separate process that must end with code 0 before the server is
        // started.
        assertEquals(0, setup.exitCode(), setup.output());
        assertTrue(setup.output().contains("Keystore generated."), setup.output());
        // Writes a plain admin password into the configuration; after the server starts it must be
        // stored encrypted.
        home.configure("admin.password", "plain-text");
        // xl-release.conf did not exist before in this home; the file holds only the HTTP/2
        // switch.
        Files.writeString(home.path("conf/xl-release.conf"), "xl.server.http2.enabled = true\n");

        Process server = home.start(true);
        try {
            // The start message must mention HTTP/2, not only the port.
            home.awaitOutput(server, "Release has started on port " + port + " with HTTP/2");
            // The path starts with xlr, the context root given in the setup, and the password is
            // the plain one written into the configuration.
            HttpResponse<String> response = trustingClient().send(
                    HttpRequest.newBuilder(URI.create("https://localhost:" + port + "/xlr/no/such/path"))
                            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:plain-text".getBytes(StandardCharsets.UTF_8))).build(),
                    HttpResponse.BodyHandlers.ofString());

            assertEquals(404, response.statusCode());
            // The client asks for HTTP/2, and the response confirms that the server negotiated it
            // over TLS.
            assertEquals(HttpClient.Version.HTTP_2, response.version());
            // The plain value in the file was replaced by one starting with {aes} once the server
            // started.
            assertTrue(home.config().getProperty("admin.password").startsWith("{aes}"));
        } finally {
            server.destroy();
            server.waitFor(60, TimeUnit.SECONDS);
        }
    }

    @Test
    void refusesToStartWithAWrongKeyStorePasswordOrWithoutTheAddOpensOptions() throws Exception {
        ServerHome home = new ServerHome(temp);
        home.run(SetupWizardTest.SIMPLE_SETUP, "-setup");

        // run waits for the process to end; with the wrong key store password the server prints
        // the key error and does not start.
        ServerHome.Result wrongPassword = home.run("", "-repository-keystore-password", "wrong");
        assertTrue(wrongPassword.output().contains("Could not load the encryption key. The server will not start."), wrongPassword.output());

        // start(false) leaves out the --add-opens options, and the server must exit by itself with
        // code 1 within 60 seconds.
        Process withoutAddOpens = home.start(false);
        assertTrue(withoutAddOpens.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, withoutAddOpens.exitValue());
        // output() reads every .out file in the home, and the missing-option message must list
        // java.io among the options.
        assertTrue(home.output().contains("The following Add-Opens VM options are missing"));
        assertTrue(home.output().contains("--add-opens=java.base/java.io=ALL-UNNAMED"));
    }

    /**
     * Builds an HTTP/2 client whose trust manager accepts any server certificate chain, so the
     * self-signed key store generated by the setup is accepted.
     */
    private static HttpClient trustingClient() throws Exception {
        TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // An empty array: the client trusts no issuer list, and the empty check methods
                // above decide trust instead.
                return new X509Certificate[0];
            }
        };
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{trustAll}, null);
        return HttpClient.newBuilder().sslContext(sslContext).version(HttpClient.Version.HTTP_2).build();
    }
}
