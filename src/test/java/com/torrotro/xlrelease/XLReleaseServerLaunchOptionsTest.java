/*
 * Tests parsing of launch options: a full set of flags and valued options, an empty argument list,
 * and errors for an unknown option or a valued option given without its value.
 */
package com.torrotro.xlrelease;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class XLReleaseServerLaunchOptionsTest {

    @Test
    void readsEveryOption() {
        // Every flag and valued option appears once; each valued option takes the next argument.
        XLReleaseServerLaunchOptions options = XLReleaseServerLaunchOptions.parse("-setup", "-reinitialize", "-force",
                "-force-upgrades", "-previous-installation", "/old", "-repository-keystore-password", "pw", "-defaults", "d.properties");

        assertTrue(options.isDoSetup() && options.isReinitialize() && options.isForce() && options.isForceUpgrades());
        assertEquals("/old", options.getPreviousInstallation());
        assertEquals("pw", options.getRepositoryKeystorePassword());
        assertEquals("d.properties", options.getDefaultsFile());

        // With no arguments each flag is false and the keystore password is null.
        XLReleaseServerLaunchOptions none = XLReleaseServerLaunchOptions.parse();
        assertFalse(none.isDoSetup() || none.isReinitialize() || none.isForce() || none.isForceUpgrades());
        assertNull(none.getRepositoryKeystorePassword());
    }

    @Test
    void refusesUnknownOptionsAndMissingValues() {
        // The error message must begin with "Unknown option".
        assertTrue(assertThrows(IllegalArgumentException.class, () -> XLReleaseServerLaunchOptions.parse("-unknown"))
                .getMessage().startsWith("Unknown option"));
        // -defaults is the last argument, so there is no value to take.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> XLReleaseServerLaunchOptions.parse("-setup", "-defaults"))
                .getMessage().startsWith("Option -defaults needs a value"));
    }
}
