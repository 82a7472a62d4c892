/*
 * Tests a setup wizard and a real server start, each working on a server home under the inherited
 * temp directory. The first two tests work on a home of their own through ServerHome. The third
 * test instead calls the REST API of the server that RunningServerTest provides, through json. The
 * setup answers are fed to the wizard as newline-separated standard input.
 */
package com.torrotro.xlrelease;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SetupAndFirstStartTest extends RunningServerTest {

    @Test
    void afterAReinitializeTheAdminLogsInWithTheDefaultPassword() throws Exception {
        ServerHome home = new ServerHome(temp.resolve("reinitialized"));
        // The first setup must exist before -reinitialize has a configuration to reset.
        home.run(SetupWizardTest.SIMPLE_SETUP, "-setup");
        // -force with empty input skips the reinitialize confirmation, so the run must still end
        // with exit code 0.
        assertEquals(0, home.run("", "-setup", "-reinitialize", "-force").exitCode());
        // A free port is set in the configuration so this second server does not clash with the
        // running one.
        int port = ServerHome.freePort();
        home.configure("http.port", String.valueOf(port));
        Process reinitialized = home.start(true);
        try {
            // The log line carries the configured port, which shows the new http.port was read
            // before the login check runs.
            home.awaitOutput(reinitialized, "Release has started on port " + port);
            // A 200 as admin/admin shows the reinitialized admin password is the default one, not
            // the "secret" from the first setup.
            assertEquals(200, new HttpClientSession(port, "admin", "admin").send("GET", "/api/v1/folders/list", null).statusCode());
        } finally {
            // The server process is destroyed in finally so a failed assertion does not leave it
            // running.
            reinitialized.destroy();
        }
    }

    @Test
    void editingAnExistingConfigurationOffersTheStoredPasswordsDecrypted() throws Exception {
        ServerHome home = new ServerHome(temp.resolve("ssl"));
        // Full setup with SSL on a keystore of its own, then an edit that accepts every stored value.
        home.run("no\nsecret\nsecret\nyes\n\n\nyes\nno\nconf/ks.p12\nkspw\nkeypw\nno\n\n\n\n\n\n\nyes\n", "-setup");

        // Answering yes to editing and then pressing Enter keeps each stored value, so the prompts
        // show those values as defaults.
        String edit = home.run("yes\nno\n\n\n\n\n\n\n\n\n\n\n\n\nyes\n", "-setup").output();

        // The stored passwords appear in plain text in the prompts, so they were decrypted for
        // display.
        assertTrue(edit.contains("[kspw]") && edit.contains("Keystore key password is keypw"), edit);
        // After the edit, the keystore password is still written encrypted with the {aes} prefix.
        assertTrue(home.config().getProperty("keystore.password").startsWith("{aes}"));
    }

    @Test
    void theFirstStartHoldsTheWelcomeTemplatesAndNewUsersGetTheirWelcomeReleases() throws Exception {
        // A new user is created so that a welcome release for a user other than admin can be
        // looked for.
        json("POST", "/api/v1/users/alice", "{\"password\":\"Alice-pw1\",\"fullName\":\"Alice Adams\"}");

        List<String> started = new ArrayList<>();
        // Polls up to 100 times at 200 ms, about 20 seconds, and stops early once three started
        // releases are seen.
        for (int i = 0; i < 100 && started.size() < 3; i++) {
            Thread.sleep(200);
            // The list is rebuilt on each pass, so only releases in progress on the latest read
            // count.
            started.clear();
            for (JsonNode release : json("GET", "/api/v1/releases", null)) {
                if (release.get("status").asString().equals("IN_PROGRESS")) {
                    // Each entry has the form "title for owner", for example "Welcome Alice Adams
                    // for alice", matching the expected strings.
                    started.add(release.get("title").asString() + " for " + release.get("owner").asString());
                }
            }
        }
        // containsAll allows other releases to be in progress too; the list is printed on failure.
        assertTrue(started.containsAll(List.of("Welcome admin for admin", "Configure Release for admin", "Welcome Alice Adams for alice")), started.toString());
    }
}
