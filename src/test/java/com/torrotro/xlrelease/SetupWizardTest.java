/*
 * Drives the setup wizard through ServerHome.run, feeding typed answers and command-line options
 * and checking the exit code, output and files. It covers a first setup and its edit, leaving with
 * exitsetup, reinitialization with and without confirmation, a defaults file, and copying from a
 * previous installation. Each test gets a fresh temporary directory from @TempDir. Tests read the
 * written configuration back through ServerHome.config.
 */
package com.torrotro.xlrelease;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SetupWizardTest {
    /** Simple setup, admin password "secret", a new key without password, confirmed. */
    static final String SIMPLE_SETUP = "yes\nsecret\nsecret\nyes\n\n\nyes\n";

    @TempDir
    Path temp;

    @Test
    void simpleSetupWritesTheConfigurationWithEncryptedPasswordsAndASecondSetupEditsIt() throws Exception {
        ServerHome home = new ServerHome(temp);

        ServerHome.Result result = home.run(SIMPLE_SETUP, "-setup");

        // The wizard output is passed as the failure message, so a failed check shows the whole
        // dialogue.
        assertEquals(0, result.exitCode(), result.output());
        assertTrue(result.output().contains("Finished setup."), result.output());
        Properties config = home.config();
        String adminPassword = config.getProperty("admin.password");
        // The stored password carries the {aes} prefix and does not contain the plain "secret".
        assertTrue(adminPassword.startsWith("{aes}") && !adminPassword.contains("secret"), adminPassword);
        // The port and minimum thread count are not asked in a simple setup, so these are the
        // values written by default.
        assertEquals("5516", config.getProperty("http.port"));
        assertEquals("30", config.getProperty("threads.min"));
        // Choosing a new key in setup creates the repository keystore under conf.
        assertTrue(Files.exists(home.path("conf/repository-keystore.p12")));

        // The first yes answers the edit prompt, which appears only because a configuration
        // already exists.
        ServerHome.Result edit = home.run("yes\nyes\nyes\n", "-setup");

        assertEquals(0, edit.exitCode(), edit.output());
        assertTrue(edit.output().contains("An existing Release configuration was found. Do you want to edit it?"), edit.output());
        // Editing keeps the admin password encrypted.
        assertTrue(home.config().getProperty("admin.password").startsWith("{aes}"));
    }

    @Test
    void exitsetupLeavesTheSetupWithoutWritingAnything() throws Exception {
        ServerHome home = new ServerHome(temp);

        // Declining simple setup and then typing exitsetup aborts the dialogue.
        ServerHome.Result result = home.run("no\nexitsetup\n", "-setup");

        // Leaving with exitsetup gives exit code 1, and neither the configuration nor the keystore
        // is created.
        assertEquals(1, result.exitCode(), result.output());
        assertFalse(Files.exists(home.path("conf/xl-release-server.conf")));
        assertFalse(Files.exists(home.path("conf/repository-keystore.p12")));
    }

    @Test
    void reinitializeAsksFirstThenResetsTheConfigurationKeepingThePortAndDeletesTheRepository() throws Exception {
        ServerHome home = new ServerHome(temp);
        home.run(SIMPLE_SETUP, "-setup");
        // A non-default port and context root are set so the test can tell which settings
        // reinitialize keeps and which it resets.
        home.configure("http.port", "6123");
        home.configure("http.context.root", "/old");
        // A repository file and an archive directory stand in as data that reinitialize must
        // delete.
        Files.createDirectories(home.path("repository/db"));
        Files.writeString(home.path("repository/db/data"), "x");
        Files.createDirectories(home.path("archive"));
        // The defaults file supplies threads.max=77, which must override the built-in default
        // after reinitialize.
        Path defaults = Files.writeString(temp.resolve("defaults.properties"), "threads.max=77\n");

        // Without -force the wizard asks for confirmation; answering no still exits 0 but changes
        // nothing.
        ServerHome.Result declined = home.run("no\n", "-setup", "-reinitialize");

        assertEquals(0, declined.exitCode(), declined.output());
        assertTrue(Files.exists(home.path("repository/db/data")));
        assertEquals("/old", home.config().getProperty("http.context.root"));

        // With -force no confirmation is read, which is why the input is empty.
        ServerHome.Result forced = home.run("", "-setup", "-reinitialize", "-force", "-defaults", defaults.toString());

        assertEquals(0, forced.exitCode(), forced.output());
        assertTrue(forced.output().contains("Finished reinitialization."), forced.output());
        Properties config = home.config();
        // The port survives reinitialization while the context root returns to "/".
        assertEquals("6123", config.getProperty("http.port"));
        assertEquals("/", config.getProperty("http.context.root"));
        assertEquals("77", config.getProperty("threads.max"));
        assertTrue(config.getProperty("admin.password").startsWith("{aes}"));
        // The repository and archive directories are removed entirely, not only emptied.
        assertFalse(Files.exists(home.path("repository")));
        assertFalse(Files.exists(home.path("archive")));
    }

    @Test
    void reinitializeWithAMissingDefaultsFileStopsBeforeWriting() throws Exception {
        ServerHome home = new ServerHome(temp);
        home.run(SIMPLE_SETUP, "-setup");
        home.configure("http.context.root", "/old");

        // The defaults path is resolved as given and does not exist, so the run must fail.
        ServerHome.Result result = home.run("", "-setup", "-reinitialize", "-force", "-defaults", "missing.properties");

        assertNotEquals(0, result.exitCode());
        assertTrue(result.output().contains("The given file [missing.properties] with defaults does not exist."), result.output());
        // The earlier context root is still there, so nothing was written before the check on the
        // defaults file failed.
        assertEquals("/old", home.config().getProperty("http.context.root"));
    }

    @Test
    void previousInstallationCopiesConfigurationReportsAndExtensionsButNotTheManualFiles() throws Exception {
        ServerHome home = new ServerHome(temp.resolve("new"));
        Path previous = temp.resolve("old");
        // The previous installation holds a main configuration, a nested conf file, a manually
        // kept security.properties, a reports directory named in xl-release.conf, and an ext
        // directory.
        Files.createDirectories(previous.resolve("conf/sub"));
        Files.createDirectories(previous.resolve("myreports"));
        Files.createDirectories(previous.resolve("ext"));
        Files.writeString(previous.resolve("conf/xl-release-server.conf"), "http.port=7000\n");
        Files.writeString(previous.resolve("conf/sub/custom.conf"), "custom\n");
        Files.writeString(previous.resolve("conf/security.properties"), "manual\n");
        // xl-release.conf points the reporting engine at "myreports", so that directory is the one
        // expected to be copied.
        Files.writeString(previous.resolve("conf/xl-release.conf"), "xl.reporting.engine.location = \"myreports\"\n");
        Files.writeString(previous.resolve("myreports/report.txt"), "report\n");
        Files.writeString(previous.resolve("ext/plugin.txt"), "plugin\n");

        // The run gets no input, so setup must take everything it needs from the previous
        // installation.
        ServerHome.Result result = home.run("", "-setup", "-previous-installation", previous.toString());

        assertEquals(0, result.exitCode(), result.output());
        // Port 7000 comes from the copied configuration, not the default 5516.
        assertEquals("7000", home.config().getProperty("http.port"));
        assertEquals("custom\n", Files.readString(home.path("conf/sub/custom.conf")));
        assertTrue(Files.exists(home.path("conf/xl-release.conf")));
        // security.properties is not copied along with the rest of conf.
        assertFalse(Files.exists(home.path("conf/security.properties")));
        assertEquals("report\n", Files.readString(home.path("myreports/report.txt")));
        assertEquals("plugin\n", Files.readString(home.path("ext/plugin.txt")));
    }

    @Test
    void previousInstallationWithoutSetupIsRefused() throws Exception {
        ServerHome home = new ServerHome(temp);

        // -previous-installation is given without -setup.
        ServerHome.Result result = home.run("", "-previous-installation", temp.toString());

        assertNotEquals(0, result.exitCode());
        assertTrue(result.output().contains("Option `-previous-installation` is only supported in setup mode (with `-setup` option)"), result.output());
    }
}
