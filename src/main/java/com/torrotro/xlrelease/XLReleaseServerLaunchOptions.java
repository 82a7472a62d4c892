/*
 * Parses the server's command-line options into one object. parse builds a new object from the
 * arguments in one left-to-right pass: flags set booleans, and value options take the next
 * argument through valueOf. setInstance and getInstance keep one shared object under the class
 * lock for code reached after launch.
 */
package com.torrotro.xlrelease;

/**
 * The options the server is launched with: -setup, -reinitialize, -force, -previous-installation DIR,
 * -force-upgrades, -repository-keystore-password PASSWORD and -defaults FILE.
 */
public class XLReleaseServerLaunchOptions {
    public static final String USAGE = "Options: [-setup [-reinitialize [-force] [-defaults FILE]] [-previous-installation DIR]] "
            + "[-force-upgrades] [-repository-keystore-password PASSWORD]";

    /**
     * Null until setInstance is called; parse does not set it.
     */
    private static XLReleaseServerLaunchOptions instance;

    private boolean doSetup;
    private boolean reinitialize;
    private boolean force;
    private boolean forceUpgrades;
    private String previousInstallation;
    private String repositoryKeystorePassword;
    private String defaultsFile;

    /** Reads the command line; an unknown option or a missing value throws IllegalArgumentException. */
    public static XLReleaseServerLaunchOptions parse(String... args) {
        XLReleaseServerLaunchOptions options = new XLReleaseServerLaunchOptions();
        // Options may come in any order and repeat, the last value of a value option winning; the
        // nesting shown in USAGE is not enforced, so -force alone parses.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-setup" -> options.doSetup = true;
                case "-reinitialize" -> options.reinitialize = true;
                case "-force" -> options.force = true;
                case "-force-upgrades" -> options.forceUpgrades = true;
                // ++i makes the loop step over the consumed value: ["-defaults", "a.conf",
                // "-setup"] sets the file to "a.conf" and then reads "-setup"; a value that starts
                // with "-" is taken as a value too.
                case "-previous-installation" -> options.previousInstallation = valueOf(args, ++i);
                case "-repository-keystore-password" -> options.repositoryKeystorePassword = valueOf(args, ++i);
                case "-defaults" -> options.defaultsFile = valueOf(args, ++i);
                // Matching is exact and case-sensitive, so "-Setup" is unknown.
                default -> throw new IllegalArgumentException("Unknown option " + args[i] + "\n" + USAGE);
            }
        }
        return options;
    }

    private static String valueOf(String[] args, int index) {
        if (index >= args.length) {
            // index has already been moved past the option, so index - 1 names it: ["-defaults"]
            // gives index 1 and length 1, and the message names "-defaults".
            throw new IllegalArgumentException("Option " + args[index - 1] + " needs a value\n" + USAGE);
        }
        return args[index];
    }

    public static synchronized void setInstance(XLReleaseServerLaunchOptions options) {
        instance = options;
    }

    public static synchronized XLReleaseServerLaunchOptions getInstance() {
        return instance;
    }

    public boolean isDoSetup() {
        return doSetup;
    }

    public boolean isReinitialize() {
        return reinitialize;
    }

    public boolean isForce() {
        return force;
    }

    public boolean isForceUpgrades() {
        return forceUpgrades;
    }

    public String getPreviousInstallation() {
        return previousInstallation;
    }

    public String getRepositoryKeystorePassword() {
        return repositoryKeystorePassword;
    }

    public String getDefaultsFile() {
        return defaultsFile;
    }
}
