/*
 * Prepares the release server process before it starts serving. verifyAddOpens stops the JVM with
 * status 1 when any required --add-opens flag is absent. prepareConfigs runs the setup wizard,
 * either on request, after which the process exits, or when no configuration file exists. It then
 * loads the configuration and initializes password encryption from the repository keystore. Only
 * after that succeeds are the configuration and launch options published as process-wide
 * instances, with a flag that keeps a second call on the same object from repeating the load.
 */
package com.torrotro.xlrelease;

import com.torrotro.deployit.ReleaseInfo;
import com.torrotro.deployit.ServerConfigFile;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.util.DeployitKeyStoreException;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.lang.management.ManagementFactory;
import java.time.Year;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReleaseServer {
    /**
     * Used only as the HTTP port in the defaults handed to the setup wizard.
     */
    private static final int DEFAULT_PORT = 5516;
    private static final Logger logger = LoggerFactory.getLogger(ReleaseServer.class);
    private static final String PRODUCT_RELEASE = XLReleaseBootstrapper.PRODUCT_DIGITALAI();

    private final XLReleaseServerLaunchOptions launchOptions;
    private final ServerConfigFile configFile;

    /**
     * Set only at the end of a successful load, so a failed attempt leaves it false and a later
     * prepareConfigs call tries again.
     */
    private boolean isConfigAndPasswordInitDone = false;

    /**
     * Each entry must match a JVM input argument exactly as a whole string, so a flag spelled or
     * grouped differently counts as missing.
     */
    private static final List<String> ADD_OPENS  = List.of(
        "--add-opens=java.base/sun.net.www.protocol.jar=ALL-UNNAMED",
        "--add-opens=java.base/java.security=ALL-UNNAMED",
        "--add-opens=java.base/java.lang=ALL-UNNAMED",
        "--add-opens=java.base/java.util=ALL-UNNAMED",
        "--add-opens=java.base/java.util.concurrent.locks=ALL-UNNAMED",
        "--add-opens=java.base/java.util.regex=ALL-UNNAMED",
        "--add-opens=java.base/java.lang.invoke=ALL-UNNAMED",
        "--add-opens=java.base/jdk.internal.misc=ALL-UNNAMED",
        "--add-opens=java.base/java.io=ALL-UNNAMED"
    );

    public ReleaseServer(XLReleaseServerLaunchOptions launchOptions, ServerConfigFile configFile) {
        this.launchOptions = launchOptions;
        this.configFile = configFile;
    }

    public static void outputReleaseInfo() {
        ReleaseInfo releaseInfo = new ReleaseInfo("com/torrotro/deployit/release.properties");

        // Version and build date come from release.properties on the classpath.
        logger.info("{} version {} (built at {})", PRODUCT_RELEASE, releaseInfo.getVersion(), releaseInfo.getDate());
        logger.info("{} running with {} (version {}) from {}", PRODUCT_RELEASE,
                System.getProperty("java.runtime.name"),
                System.getProperty("java.runtime.version"),
                System.getProperty("java.vm.vendor"));
        logger.info("(c) 2012-{} Example Corp.", Year.now().getValue());
        if (Environment.isDevelopment()) {
            logger.warn(" DEVELOPMENT MODE");
        }
    }

    public void prepareConfigs() {
        // In setup mode the wizard runs and the process exits with status 0 without loading the
        // configuration.
        if (launchOptions.isDoSetup()) {
            startSetup();
            System.exit(0);
        } else {
            // Without a configuration file the wizard runs first, and startup then continues into
            // loading the file it produced.
            if (!configFile.exists()) {
                logger.warn("Configuration not found...");
                startSetup();
            }
            if (!isConfigAndPasswordInitDone) {
                loadConfigAndInitPasswordEncryptionKey();
            }
        }
    }

    public static void verifyAddOpens() {
        List<String> argsList = ManagementFactory.getRuntimeMXBean().getInputArguments();
        // For example, if the JVM was started with every flag except the java.io one, missing
        // holds just that entry and the process exits below.
        Set<String> missing = ADD_OPENS.stream().filter(required -> !argsList.contains(required)).collect(Collectors.toSet());

        if (!missing.isEmpty()) {
            String missingFormated = String.join("\n", missing);
            // Any system other than Linux or macOS, not only Windows, is pointed at the "win"
            // wrapper file.
            String osName = (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC_OSX) ? "linux" : "win";
            String errorMessage = "The following Add-Opens VM options are missing \n\n" + missingFormated + "\n\n" + "Please add them to the xlr-wrapper-" +
                    osName + ".conf, in the wrapper.java.additional parameters section";

            logger.error(errorMessage);
            // Exits with status 1, so a caller checking the exit code sees the refused start.
            System.exit(1);
        }
    }

    private void startSetup() {
        ServerConfiguration serverDefaults = new ServerConfiguration();

        serverDefaults.setHttpPort(DEFAULT_PORT);

        logger.info("Initializing Repository");
        XLReleaseSetup setupWizard = new XLReleaseSetup(PRODUCT_RELEASE, configFile, launchOptions, serverDefaults);
        setupWizard.run();
    }

    private void loadConfigAndInitPasswordEncryptionKey() {
        ServerConfiguration config = configFile.loadConfig(false, false);

        String repositoryKeyStorePassword;
        // A keystore password given at launch takes precedence over the one stored in the
        // configuration file.
        if (launchOptions.getRepositoryKeystorePassword() != null) {
            repositoryKeyStorePassword = launchOptions.getRepositoryKeystorePassword();
        } else {
            repositoryKeyStorePassword = config.getRepositoryKeyStorePassword();
        }

        try {
            SecretKey passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(repositoryKeyStorePassword);
            // The encrypter is set up here, before the configuration's encrypted passwords are
            // loaded below.
            PasswordEncrypter.init(passwordEncryptionKey);
        } catch (DeployitKeyStoreException e) {
            // A keystore failure becomes an unchecked exception, halting startup before the
            // passwords are loaded or anything is published.
            throw new RuntimeException("Could not load the encryption key. The server will not start.");
        }

        config.loadEncryptedPasswords();
        // Writes the configuration back through the config file once the passwords have been
        // loaded.
        configFile.saveDirtyConfiguration(config);

        // These instances are published only after key setup and password loading succeed, so no
        // partly initialized configuration becomes global.
        ServerConfiguration.setInstance(config);
        XLReleaseServerLaunchOptions.setInstance(launchOptions);
        isConfigAndPasswordInitDone = true;
    }
}
