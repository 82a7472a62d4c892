/*
 * Runs end-to-end checks of login, tokens and account handling against one server process that all
 * four tests share. startServer runs the setup, picks a free port and writes the security limits.
 * It then creates an admin personal token in the server's H2 database, and only after that starts
 * the server and waits for its start message. Because the server allows one session per user and
 * locks accounts after failed logins, tests that open an admin browser session end it by logging
 * out or changing the password. The password change is reverted, so PASSWORD stays valid for the
 * other tests.
 */
package com.torrotro.xlrelease;

import com.torrotro.deployit.security.authentication.PersonalTokenAuthenticationProvider;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The security chain, login, tokens, user accounts and profiles of a running server (admin
 * password "Secret123", lockout after 2 failed logins, one session per user, host 127.0.0.1 only).
 */
class SecurityTest {
    /**
     * The admin password set by the setup answers and used by every admin login and Basic header
     * in the tests.
     */
    private static final String PASSWORD = "Secret123";
    /**
     * Start of the refusal text for a user without a license seat; the login check uses startsWith
     * and the Basic check uses contains.
     */
    private static final String NO_SEATS = "There are no available seats left under your Release license.";

    /**
     * JUnit creates this static folder once for the class and removes it after stopServer, so the
     * server home lasts as long as the shared server.
     */
    @TempDir
    static Path temp;
    /**
     * The one server process of the class, started in startServer and ended in stopServer.
     */
    private static Process server;
    private static int port;
    /**
     * Set once before any test runs; the personal-token checks send it as a header and as a Basic
     * password.
     */
    private static String adminToken;

    @BeforeAll
    static void startServer() throws Exception {
        // Creating the home makes the conf folder and copies conf/logback-access.xml into it
        // before the setup runs.
        ServerHome home = new ServerHome(temp);
        // The setup reads its answers from standard input, with the password given twice; exit
        // code 0 means it finished before the port and settings are changed below.
        assertEquals(0, home.run("yes\n" + PASSWORD + "\n" + PASSWORD + "\nyes\n\n\nyes\n", "-setup").exitCode());
        port = ServerHome.freePort();
        // The port is written into conf/xl-release-server.conf after setup, keeping the other
        // settings setup wrote there.
        home.configure("http.port", String.valueOf(port));
        // Files.writeString replaces the whole file. The tests depend on these limits: the second
        // admin login gets 401, erin gets 423 after two wrong passwords, and a request sent to
        // host localhost gets 400.
        Files.writeString(home.path("conf/xl-release.conf"), "xl.security.accountLockout.maxFailedLoginAttempt = 2\n"
                + "xl.server.session { maximum-sessions = 1, exception-if-maximum-exceeded = true }\n"
                + "xl.server.http.allowed-hosts { enabled = true, hostnames = [\"127.0.0.1\"] }\n");
        // A personal access token of the admin, stored in the server's database before it starts.
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:file:" + home.path("repository/xl-release"), "sa", "");
        // The script runs on the same H2 file database before the token is created, and both steps
        // happen before home.start, while no server process has the file open.
        new XLReleaseDbInitializer(dataSource, "db/xlr-security.sql").run();
        // The token expires 86_400_000 ms, that is 24 hours, after creation, which covers the
        // whole test run.
        adminToken = new PersonalTokenAuthenticationProvider(new JdbcTemplate(dataSource)).create("admin", new Date(System.currentTimeMillis() + 86_400_000));
        server = home.start(true);
        // Blocks until the server's output shows the start message for this port, or fails if the
        // process dies or 90 seconds pass.
        home.awaitOutput(server, "Release has started on port " + port);
    }

    @AfterAll
    static void stopServer() throws Exception {
        // Process.destroy asks the server to terminate; waitFor then gives it up to 60 seconds to
        // exit before JUnit removes the temporary home.
        server.destroy();
        server.waitFor(60, TimeUnit.SECONDS);
    }

    @Test
    void formLoginKeepsTheSessionRemembersTheUserAndLogsOut() throws Exception {
        // A session with no credentials, used to check what an unauthenticated caller sees.
        HttpClientSession anonymous = new HttpClientSession(port);
        HttpResponse<String> unauthenticated = anonymous.send("GET", "/profile", null);
        assertEquals(401, unauthenticated.statusCode());
        // The challenge header names the XLRelease scheme rather than being absent.
        assertTrue(unauthenticated.headers().firstValue("WWW-Authenticate").orElse("").contains("XLRelease"));
        // With X-HTTP-Auth-Override set to true, the same 401 carries no WWW-Authenticate header
        // at all.
        assertFalse(anonymous.send("GET", "/profile", null, "X-HTTP-Auth-Override", "true").headers().firstValue("WWW-Authenticate").isPresent());
        assertEquals(401, anonymous.login("{\"username\":\"admin\",\"password\":\"wrong\"}").statusCode());

        HttpClientSession browser = new HttpClientSession(port);
        // The username has spaces around it and still logs in, so the name is trimmed.
        // rememberMe=true makes the server set the REMEMBER_ME_XLR cookie checked below.
        HttpResponse<String> login = browser.send("POST", "/login?rememberMe=true", "{\"username\":\" admin \",\"password\":\"" + PASSWORD + "\"}", "Content-Type", "application/json");
        assertEquals(200, login.statusCode(), login.body());
        assertTrue(browser.send("GET", "/profile", null).body().contains("\"username\":\"admin\""));
        String rememberMe = browser.cookie("REMEMBER_ME_XLR");
        assertNotNull(rememberMe);

        // A second session of the admin is refused while the first one lasts (limit 1).
        HttpResponse<String> second = new HttpClientSession(port).send("POST", "/login", "username=admin&password=" + PASSWORD, "Content-Type", "application/x-www-form-urlencoded");
        // The second login uses a form-encoded body instead of JSON and is refused only because
        // the browser session above still holds the single allowed admin session.
        assertEquals(401, second.statusCode());
        assertTrue(second.body().contains("Maximum sessions"), second.body());

        // Logout is a state-changing request, so it needs the XSRF-TOKEN cookie value echoed in
        // the X-XSRF-TOKEN header; without it the server answers 403, as the profile update in the
        // next test shows.
        assertEquals(200, browser.send("POST", "/logout", null, "X-XSRF-TOKEN", browser.cookie("XSRF-TOKEN")).statusCode());
        assertEquals(401, browser.send("GET", "/profile", null).statusCode());
        // After logout the browser session is no longer authenticated and its remember-me cookie
        // is cleared. The old cookie value, sent by a fresh client, no longer logs in.
        assertNull(browser.cookie("REMEMBER_ME_XLR"));
        // The remembered login was dropped by the logout.
        assertEquals(401, new HttpClientSession(port).send("GET", "/profile", null, "Cookie", "REMEMBER_ME_XLR=" + rememberMe).statusCode());
    }

    @Test
    void basicAuthTokensCsrfXssVersionAndHostsAreChecked() throws Exception {
        HttpClientSession client = new HttpClientSession(port);
        // Basic credentials authenticate a single request without a login call.
        assertEquals(200, client.send("GET", "/users/names", null, "Authorization", HttpClientSession.basic("admin", PASSWORD)).statusCode());
        // The token header alone authenticates, and the response reports when the token expires.
        HttpResponse<String> withToken = client.send("GET", "/profile", null, "x-release-personal-token", adminToken);
        assertEquals(200, withToken.statusCode());
        assertTrue(withToken.headers().firstValue("Release-Personal-Token-Expiration").isPresent());
        // The same token is accepted as the password of Basic credentials with an empty username.
        assertEquals(200, client.send("GET", "/profile", null, "Authorization", HttpClientSession.basic("", adminToken)).statusCode());
        assertEquals(401, client.send("GET", "/profile", null, "x-release-personal-token", "unknown").statusCode());
        // Runner tokens are refused both without the RRA- prefix and with it but unknown, each
        // with 401.
        assertEquals(401, client.send("GET", "/profile", null, "x-runner-auth-token", "not-a-runner-token").statusCode());
        assertEquals(401, client.send("GET", "/profile", null, "x-runner-auth-token", "RRA-unknown").statusCode());

        HttpClientSession browser = new HttpClientSession(port);
        assertEquals(200, browser.login("{\"username\":\"admin\",\"password\":\"" + PASSWORD + "\"}").statusCode());
        // The full name carries markup and a script element, used to check how input is cleaned
        // before it is stored.
        String profile = "{\"email\":\"admin@example.com\",\"fullName\":\"<b>The</b> Admin<script>alert(1)</script>\"}";
        // The same PUT without the X-XSRF-TOKEN header is rejected with 403 before anything is
        // saved.
        assertEquals(403, browser.send("PUT", "/profile", profile, "Content-Type", "application/json").statusCode());
        HttpResponse<String> saved = browser.send("PUT", "/profile", profile, "Content-Type", "application/json", "X-XSRF-TOKEN", browser.cookie("XSRF-TOKEN"));
        assertEquals(200, saved.statusCode(), saved.body());
        // The stored name drops the tags and the whole script element: "<b>The</b>
        // Admin<script>alert(1)</script>" comes back as "The Admin".
        assertTrue(saved.body().contains("\"fullName\":\"The Admin\""), saved.body());
        assertTrue(browser.send("GET", "/users?email=%3Cb%3Eadmin%3C/b%3E", null).body().contains("\"username\":\"admin\""));
        // A query value with braces is plain text, not a URI template variable.
        HttpResponse<String> braces = browser.send("GET", "/users?email=%7Badmin%7D", null);
        // The decoded query value {admin} is taken as text: the request succeeds and matches no
        // user.
        assertEquals(200, braces.statusCode(), braces.body());
        assertTrue(braces.body().contains("\"totalElements\":0"), braces.body());
        // xlrv=0.1 stands for an older client version, and the server answers 410 Gone.
        assertEquals(410, browser.send("GET", "/profile?xlrv=0.1", null).statusCode());
        // Logging out frees the single admin session for the other tests.
        browser.send("POST", "/logout", null, "X-XSRF-TOKEN", browser.cookie("XSRF-TOKEN"));

        HttpResponse<String> otherHost = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/profile"))
                .header("Authorization", HttpClientSession.basic("admin", PASSWORD)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(400, otherHost.statusCode());
    }

    @Test
    void theAdminManagesUserAccountsAndChangesOwnPassword() throws Exception {
        HttpClientSession admin = new HttpClientSession(port, "admin", PASSWORD);
        assertEquals(204, admin.send("POST", "/users", "{\"username\":\"carol\",\"password\":\"Secret123\",\"email\":\"carol@example.com\",\"fullName\":\"Carol C\"}").statusCode());
        // "Carol" differs from the existing "carol" only in case and still conflicts with 409, so
        // usernames are compared without regard to case.
        assertEquals(409, admin.send("POST", "/users", "{\"username\":\"Carol\",\"password\":\"Secret123\"}").statusCode());
        // "short" fails the password rules, as the validation endpoint on the next line confirms
        // without creating anything.
        assertEquals(400, admin.send("POST", "/users", "{\"username\":\"dave\",\"password\":\"short\"}").statusCode());
        assertTrue(admin.send("POST", "/users/validatePassword", "{\"password\":\"short\"}").body().contains("\"valid\":false"));
        // Creating through the /api/v1 path answers 200, while the POST /users path above answers
        // 204.
        assertEquals(200, admin.send("POST", "/api/v1/users/dave", "{\"password\":\"Secret123\",\"fullName\":\"Dave D\"}").statusCode());

        assertTrue(admin.send("GET", "/users/names", null).body().contains("{\"email\":\"carol@example.com\",\"fullName\":\"Carol C\",\"username\":\"carol\"}"));
        // The fullName filter "carol" matches "Carol C" regardless of case and finds exactly one
        // user.
        assertTrue(admin.send("GET", "/users?fullName=carol", null).body().contains("\"totalElements\":1"));
        assertEquals(200, admin.send("PUT", "/api/v1/users/carol", "{\"username\":\"carol\",\"fullName\":\"Carol D\",\"loginAllowed\":true}").statusCode());
        assertTrue(admin.send("GET", "/api/v1/users/carol", null).body().contains("\"fullName\":\"Carol D\""));
        assertEquals(204, admin.send("DELETE", "/api/v1/users/dave", null).statusCode());
        assertEquals(404, admin.send("GET", "/api/v1/users/dave", null).statusCode());
        // Deleting the admin account is refused with 400.
        assertEquals(400, admin.send("DELETE", "/api/v1/users/admin", null).statusCode());

        // Own password: the previous one is required and right; the sessions of the user end.
        HttpClientSession browser = new HttpClientSession(port);
        // Opens an admin browser session whose end after the password change is checked below; the
        // response is not checked.
        browser.login("{\"username\":\"admin\",\"password\":\"" + PASSWORD + "\"}");
        // A wrong current password is rejected with 400 and changes nothing.
        assertEquals(400, admin.send("POST", "/api/v1/users/admin/password", "{\"currentPassword\":\"wrong\",\"newPassword\":\"NewSecret1\"}").statusCode());
        assertEquals(204, admin.send("POST", "/api/v1/users/admin/password", "{\"currentPassword\":\"" + PASSWORD + "\",\"newPassword\":\"NewSecret1\"}").statusCode());
        // The successful change ended the browser session opened above.
        assertEquals(401, browser.send("GET", "/profile", null).statusCode());
        HttpClientSession changed = new HttpClientSession(port, "admin", "NewSecret1");
        assertEquals(200, changed.send("GET", "/profile", null).statusCode());
        // Sets the password back to PASSWORD, so the other tests sharing this server can still log
        // in as admin.
        assertEquals(204, changed.send("POST", "/api/v1/users/admin/password", "{\"currentPassword\":\"NewSecret1\",\"newPassword\":\"" + PASSWORD + "\"}").statusCode());
    }

    @Test
    void aNewUserGetsNoSeatAndIsLockedAfterFailedLoginsUntilUnlocked() throws Exception {
        HttpClientSession admin = new HttpClientSession(port, "admin", PASSWORD);
        // erin is created with a valid password but holds no license seat.
        assertEquals(200, admin.send("POST", "/api/v1/users/erin", "{\"password\":\"Secret123\"}").statusCode());
        // The password is right, yet the login gets 401 with the no-seats text.
        HttpResponse<String> refused = new HttpClientSession(port).login("{\"username\":\"erin\",\"password\":\"Secret123\"}");
        assertEquals(401, refused.statusCode());
        assertTrue(refused.body().startsWith(NO_SEATS), refused.body());

        HttpClientSession erin = new HttpClientSession(port);
        // Two wrong Basic attempts reach the limit of 2 set in startServer.
        assertEquals(401, erin.send("GET", "/profile", null, "Authorization", HttpClientSession.basic("erin", "wrong")).statusCode());
        assertEquals(401, erin.send("GET", "/profile", null, "Authorization", HttpClientSession.basic("erin", "wrong")).statusCode());
        // The correct password now gets 423 Locked, because the lock was set by the earlier
        // failures.
        assertEquals(423, erin.send("GET", "/profile", null, "Authorization", HttpClientSession.basic("erin", "Secret123")).statusCode());
        // The admin's unlock lets erin authenticate again.
        assertEquals(200, admin.send("PUT", "/api/v1/users/erin/unlock", null).statusCode());
        HttpResponse<String> unlocked = erin.send("GET", "/profile", null, "Authorization", HttpClientSession.basic("erin", "Secret123"));
        // Authentication succeeds after the unlock, but the request is still refused, now with 403
        // and the no-seats text.
        assertEquals(403, unlocked.statusCode());
        assertTrue(unlocked.body().contains(NO_SEATS), unlocked.body());
    }
}
