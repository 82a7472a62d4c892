/*
 * Drives the command-line setup of the server in one of three modes, chosen by run from the launch
 * options. It can copy configuration and data from a previous installation, reset the settings to
 * defaults and wipe the local data folders, or hold an interactive question-and-answer session.
 * The interactive path optionally reads the existing configuration file and fills the shared
 * ServerConfiguration through a chain of prompt methods. It then shows a summary, and only on
 * confirmation does it set up the password encryption key, write the file, optionally create a
 * self-signed keystore and reload the configuration. Prompt methods both read and write the
 * configuration and several instance flags, so the order in which they are called matters.
 */
package com.torrotro.xlrelease;

import com.typesafe.config.ConfigFactory;
import com.torrotro.deployit.ServerConfigFile;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.setup.FileCopier;
import com.torrotro.deployit.setup.SetupHelperMethods;
import com.torrotro.deployit.setup.UpgradeHelper;
import com.torrotro.deployit.util.DeployitKeyStore;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlplatform.io.FolderChecksum;
import com.torrotro.xlrelease.config.XlrConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.crypto.SecretKey;

import static com.torrotro.deployit.booter.local.utils.Closeables.closeQuietly;
import static com.torrotro.deployit.booter.local.utils.Strings.isEmpty;
import static com.torrotro.deployit.booter.local.utils.Strings.isNotBlank;
import static com.torrotro.deployit.setup.SetupHelperMethods.getBooleanResponse;
import static com.torrotro.deployit.setup.SetupHelperMethods.getConfirmedPassword;
import static com.torrotro.deployit.setup.SetupHelperMethods.getStringResponse;
import static com.torrotro.deployit.setup.SetupHelperMethods.getValidIntegerResponse;
import static com.torrotro.deployit.setup.SetupHelperMethods.printEmptyLine;
import static com.torrotro.overthere.util.OverthereUtils.checkState;
import static com.torrotro.overthere.util.OverthereUtils.write;
import static com.torrotro.xlrelease.config.XlrConfig.bootConfig;
import static java.util.stream.Collectors.toList;
import static scala.jdk.javaapi.CollectionConverters.asJava;

/**
 * Keeps the answers gathered during one run: prompt methods set the flags below, and the
 * confirmation step of the interactive path reads them.
 */
public class XLReleaseSetup {
    /**
     * Shown in prompts and messages, and used as the organisation part of the distinguished name
     * of a generated certificate.
     */
    private final String serverName;
    private final ServerConfigFile serverConfigFile;
    private final XLReleaseServerLaunchOptions launchOptions;
    /**
     * Replaced by a freshly loaded copy after each write, so later reads see what was actually
     * saved.
     */
    private ServerConfiguration configuration;
    /**
     * Gates both the public URL prompt and its line in the review summary; nothing shown here sets
     * it to false.
     */
    private boolean askServerUrl = true;

    /**
     * Set only by askToGenerateKeys, so it stays false in the simple setup and whenever SSL is
     * declined.
     */
    private boolean generateKeyStore;
    /**
     * Set only by askToCreatePasswordEncryptionKey, which runs only for a new configuration; when
     * an existing file is edited it stays false and the existing key is loaded on confirmation.
     */
    private boolean generatePasswordEncryptionKey;
    /**
     * Only assigned when a new key is requested; it may be empty, which means the key carries no
     * password.
     */
    private String passwordEncryptionKeyPassword;


    public XLReleaseSetup(String serverName, ServerConfigFile serverConfigFile, XLReleaseServerLaunchOptions launchOptions, ServerConfiguration serverConfiguration) {
        this.serverName = serverName;
        this.serverConfigFile = serverConfigFile;
        this.launchOptions = launchOptions;
        configuration = serverConfiguration;
    }

    /**
     * The modes are checked in a fixed order: a non-blank previous installation wins even if
     * reinitialize is also set, and the interactive session runs only when neither applies.
     */
    public void run() {
        String previousInstallation = launchOptions.getPreviousInstallation();
        if (isNotBlank(previousInstallation)) {
            runUpgrade(previousInstallation);
        } else if (launchOptions.isReinitialize()) {
            reinitialize();
        } else {
            runComplete();
        }
    }

    private void runUpgrade(final String previousInstallation) {
        // Upgrading is only allowed together with the setup option; otherwise the run stops with
        // an exception before anything is copied.
        if (!launchOptions.isDoSetup()) {
            throw new RuntimeException("Option `-previous-installation` is only supported in setup mode (with `-setup` option)");
        }

        UpgradeHelper upgradeHelper = new UpgradeHelper(previousInstallation, launchOptions.isForceUpgrades(), new FileCopier());

        Path previousInstallationPath = new File(previousInstallation).toPath();

        // All files under the old conf folder are listed, minus four names matched
        // case-insensitively; those four are instead passed to copyData as a separate list.
        File confFolder = new File(String.format("%s/conf", previousInstallation));

        List<String> configFiles = asJava(FolderChecksum.listAllFilesSorted(confFolder)).stream()
                .filter(file -> !file.getName().equalsIgnoreCase("security.properties"))
                .filter(file -> !file.getName().equalsIgnoreCase("script.policy"))
                .filter(file -> !file.getName().equalsIgnoreCase("xlr-wrapper-linux.conf"))
                .filter(file -> !file.getName().equalsIgnoreCase("xlr-wrapper-win.conf"))
                .map(file -> previousInstallationPath.relativize(file.toPath()).toString())
                .collect(toList());

        // The old installation's own config file is parsed over the boot config as fallback, so
        // its reporting engine location wins where it sets one.
        XlrConfig xlrConfig = new XlrConfig(ConfigFactory.parseFile(Paths.get(previousInstallation, "conf", "xl-release.conf").toFile()).withFallback(bootConfig().rootConfig()));
        Path reportFolder = xlrConfig.reportingEngineLocation();

        List<String> dirs = new ArrayList<>();
        // A relative report folder lives inside the installation and is copied along; an absolute
        // one, e.g. /data/reports, lies outside it and is left out, while ext is always added.
        if (!reportFolder.isAbsolute()) {
            dirs.add(reportFolder.toString());
        }
        dirs.add("ext");

        upgradeHelper.copyData(configFiles, dirs, Arrays.asList("conf/script.policy", "conf/security.properties", "conf/xlr-wrapper-linux.conf", "conf/xlr-wrapper-win.conf"));
    }

    private void reinitialize() {
        // With force the confirmation is skipped; otherwise an empty answer counts as no, and the
        // method returns before touching any key, file or folder.
        if (!launchOptions.isForce()) {
            System.out.println("The -reinitialize will only work with a default repository setup and not when Digital.ai Release is configured with an external database.");
            System.out.println("Are you sure you want to continue (yes or no)?");
            if (!getBooleanResponse(false)) {
                return;
            }
        }

        String repositoryKeystorePassword = launchOptions.getRepositoryKeystorePassword();

        SecretKey passwordEncryptionKey = null;

        // if a repositoryKeystorePassword is provided
        // generate a DeployitKeyStore, this is used when a new password encryption key needs to be
        // generated.
        if (null != repositoryKeystorePassword) {
            DeployitKeyStore.generateRandomKeyStore(new File("conf"), repositoryKeystorePassword);
            passwordEncryptionKey = DeployitKeyStore.getPasswordEncryptionKey();
        } else {
            // Without a keystore password the key is obtained from the existing key store setup.
            passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(repositoryKeystorePassword);
        }

        // The encrypter must be initialised before the configuration is read and written below.
        PasswordEncrypter.init(passwordEncryptionKey);

        // Reinitialization discards the current settings apart from the HTTP port and whatever the
        // defaults file supplies, writes them, and then deletes the local repository and archive
        // data. The existing file is read first, so the port kept is the one the server used.
        if (serverConfigFile.exists()) {
            serverConfigFile.readIntoConfiguration(configuration);
        }
        useDefaultValues(launchOptions.getDefaultsFile());
        serverConfigFile.writeConfiguration(configuration);
        // Reloading picks up the file as written, and then the repository and archive folders are
        // deleted.
        configuration = serverConfigFile.loadConfig();
        initializeRepository();
        System.out.println("Finished reinitialization.");
    }

    /**
     * Resets every setting to its default except the HTTP port; e.g. a configured port of 8080
     * survives setDefaults. If a defaults file is given, its properties are loaded on top
     * afterwards.
     */
    private void useDefaultValues(String defaultsFile) {
        int httpPort = configuration.getHttpPort();
        configuration.setDefaults();
        configuration.setHttpPort(httpPort);
        if (defaultsFile != null) {
            File file = new File(defaultsFile);
            // A missing defaults file fails fast here instead of silently falling back to the
            // plain defaults.
            checkState(file.exists(), "The given file [%s] with defaults does not exist.", defaultsFile);
            Properties properties = new Properties();
            FileInputStream inStream = null;
            try {
                inStream = new FileInputStream(file);
                properties.load(inStream);
            } catch (IOException e) {
                // Read failures are rethrown unchecked, carrying the file name but not the
                // original cause.
                throw new RuntimeException("Cannot load [" + file + "] to read defaults from.");
            } finally {
                // Runs whether loading succeeded or failed, so the stream is released in both
                // cases.
                closeQuietly(inStream);
            }
            configuration.load(properties);
        }
    }

    private void runComplete() {
        System.out.println("\nWelcome to the " + serverName + " setup.");
        System.out.println("You can always exit by typing 'exitsetup'.");
        System.out.println("To re-run this setup and make changes to the " + serverName + " configuration you can run run.cmd -setup on Windows or run.sh -setup on Unix.");

        boolean editingExistingConfiguration = false;
        // Declining the edit leaves the configuration as passed in, and the file is later
        // overwritten with the new answers.
        if (serverConfigFile.exists()) {
            boolean editExistingFile = askDoYouWantToEditTheExistingConfiguration();
            if (editExistingFile) {
                // The key is set up before reading, so stored values in the existing file can be
                // handled with the current key.
                SecretKey passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(launchOptions.getRepositoryKeystorePassword());
                PasswordEncrypter.init(passwordEncryptionKey);

                serverConfigFile.readIntoConfiguration(configuration);
                editingExistingConfiguration = true;
            }
        }

        boolean useSimpleSetup = askToUseSimpleSetup();
        if (useSimpleSetup) {
            // A new configuration needs an admin password and a key decision even in the simple
            // setup, while an edited one only gets missing thread counts filled in.
            if (!editingExistingConfiguration) {
                askAdminPassword();
                askToCreatePasswordEncryptionKey();
            } else {
                upgradeConfigurationWithDefaultValues();
            }
        } else {
            if (!editingExistingConfiguration) {
                askAdminPassword();
                askToCreatePasswordEncryptionKey();
            }

            // SSL is asked before the port, because the default port offered depends on whether
            // SSL was just enabled.
            boolean ssl = askToEnableSsl();
            if (ssl) {
                boolean generateKeys = askToGenerateKeys();
                if (generateKeys) {
                    setDefaultKeyStoreSettings();
                } else {
                    askKeyStoreSettings();
                }

                boolean mutualSsl = askToEnableMutualSsl();
                if (mutualSsl) {
                    askTrustStoreSettings();
                }
            }

            askHttpBindAddressForJetty();
            askHttpPortForJetty();
            askWebContextRoot();
            askServerUrl();
            askMinumAmountOfThreads();
            askMaximumAmountOfThreads();
        }


        boolean confirmed = reviewAndConfirm();
        if (confirmed) {
            SecretKey passwordEncryptionKey = null;

            // Generates a new random keystore protected by the chosen password, or else falls back
            // to the key found through the launch option password.
            if (generatePasswordEncryptionKey) {
                DeployitKeyStore.generateRandomKeyStore(new File("conf"), passwordEncryptionKeyPassword);
                passwordEncryptionKey = DeployitKeyStore.getPasswordEncryptionKey();
            } else {
                passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(launchOptions.getRepositoryKeystorePassword());
            }

            // Done before the write below, so the key chosen in this run is the one in effect when
            // the configuration is saved.
            PasswordEncrypter.init(passwordEncryptionKey);

            System.out.println("Saving to " + serverConfigFile);
            serverConfigFile.writeConfiguration(configuration);
            System.out.println("Configuration saved.");

            // The keystore is created after the configuration is saved, using the path and
            // passwords stored in it, and a failure only prints a warning.
            if (generateKeyStore) {
                generateKeyStore();
            }

            configuration = serverConfigFile.loadConfig();

            System.out.println("You can now start your " + serverName + " by executing the command run.cmd on Windows or run.sh on Unix.");
            System.out.println("Note: If your " + serverName + " is running please restart it.");

            System.out.println("Finished setup.");
        } else {
            System.out.println("Aborting setup.");
        }
    }

    // Confirmation Review
    private boolean reviewAndConfirm() {
        printEmptyLine();
        System.out.println("Do you agree with the following settings for " + serverName + " and would you like to save them?");
        System.out.println("Changes will be saved in " + serverConfigFile.getName());
        System.out.println("\tSSL will be " + ((configuration.isSsl()) ? "enabled" : "disabled"));

        if (configuration.isSsl()) {
            if (generateKeyStore) {
                System.out.println("\tKeystore will be generated");
            } else {
                System.out.println("\tKeystore path is " + configuration.getKeyStorePath());
                System.out.println("\tKeystore password is " + configuration.getKeyStorePassword());
                System.out.println("\tKeystore key password is " + configuration.getKeyStoreKeyPassword());
            }
        }

        System.out.println("\tHTTP bind address is " + configuration.getHttpBindAddress());
        System.out.println("\tHTTP port is " + configuration.getHttpPort());
        System.out.println("\tContext root is " + configuration.getWebContextRoot());
        if (askServerUrl) {
            System.out.println("\tPublic Server URL is " + configuration.getServerUrl());
        }
        System.out.println("\tHTTP server will use a minimum of " + configuration.getMinThreads() + " and a maximum of " + configuration.getMaxThreads() + " threads");
        if (generatePasswordEncryptionKey) {
            System.out.println("\tPassword encryption key will be generated.");
        }
        return getBooleanResponse(true);
    }

    // Edit existing Configuration
    private boolean askDoYouWantToEditTheExistingConfiguration() {
        printEmptyLine();
        System.out.println("An existing " + serverName + " configuration was found. Do you want to edit it?");
        System.out.println("Options are yes or no. (selecting no will create an empty configuration)");

        boolean useOldConfig = SetupHelperMethods.getBooleanResponse(true);

        if (useOldConfig) {
            System.out.println("Editing the exisiting configuration.");
        } else {
            System.out.println("Starting configuration from scratch.");
        }
        return useOldConfig;
    }

    /**
     * Zero is treated as an unset thread count and replaced by the same values the detailed
     * prompts offer, 30 and 150; non-zero values are kept.
     */
    private void upgradeConfigurationWithDefaultValues() {
        // Fill in default thread settings where the existing configuration has none
        if (configuration.getMinThreads() == 0) {
            configuration.setMinThreads(30);
        }
        if (configuration.getMaxThreads() == 0) {
            configuration.setMaxThreads(150);
        }
    }

    // Ask to generate new Password Encryption Key
    private void askToCreatePasswordEncryptionKey() {
        printEmptyLine();
        System.out.println("The password encryption key protects the passwords stored in the repository. ");
        System.out.println("Do you want to generate a new password encryption key?");
        System.out.println("Options are yes or no.");
        generatePasswordEncryptionKey = SetupHelperMethods.getBooleanResponse(true);
        if (generatePasswordEncryptionKey) {
            System.out.println("The password encryption key is optionally secured by a password.");
            System.out.println("Please enter the password you wish to use. (Use an empty password to avoid a password prompt when starting " + serverName + ".)");
            passwordEncryptionKeyPassword = getConfirmedPassword();
        }
    }

    // Simple or Detail Setup
    private static boolean askToUseSimpleSetup() {
        printEmptyLine();
        System.out.println("Do you want to use the simple setup?");
        System.out.println("Default values are used for all properties. To make changes to the default properties, please answer no.");
        System.out.println("Options are yes or no.");
        return SetupHelperMethods.getBooleanResponse(true);
    }

    // ------------ admin password -----------
    private void askAdminPassword() {
        printEmptyLine();
        System.out.println("Please enter the admin password you wish to use for " + serverName);
        String password = getConfirmedPassword();
        // An empty answer does not leave the password unset; a fixed default is stored instead.
        if (Strings.isEmpty(password)) {
            System.out.println("Using default admin password.");
            configuration.setAdminPassword("admin");
        } else {
            configuration.setAdminPassword(password);
        }
    }

    // ------------ HTTP Context Root -----------
    private void askWebContextRoot() {
        printEmptyLine();
        System.out.println("Enter the web context root where " + serverName + " will run");

        // A leading slash is added when missing, e.g. an answer of release is stored as /release;
        // the offered default is the root path.
        String contextRoot = getStringResponse("/");
        if (!contextRoot.startsWith("/")) {
            contextRoot = "/" + contextRoot;
        }
        configuration.setWebContextRoot(contextRoot);
    }

    /**
     * ------------ Public Url to access XLR If invoked, the user will be requested for a server url on which the server is
     * accessible publicly
     */
    private void askServerUrl() {
        if (!askServerUrl) {
            return;
        }
        printEmptyLine();
        System.out.println("Enter the public URL to access " + serverName);
        String derivedUrl = configuration.getDerivedServerUrl();
        String serverUrl = getStringResponse(derivedUrl);
        // The URL is stored only when the answer differs from the derived one, so accepting the
        // suggestion leaves the stored server URL unchanged.
        if (!derivedUrl.equals(serverUrl)) {
            configuration.setServerUrl(serverUrl);
        }
    }

    // ---------------- SSL -----------------
    private boolean askToEnableSsl() {
        printEmptyLine();
        System.out.println("Would you like to enable SSL?");
        System.out.println("Options are yes or no.");
        // The default answer is yes for a new configuration and otherwise repeats the current SSL
        // setting.
        boolean suppliedSsl = configuration.isNewConfiguration() || configuration.isSsl();
        configuration.setSsl(SetupHelperMethods.getBooleanResponse(suppliedSsl));
        return configuration.isSsl();
    }

    private boolean askToGenerateKeys() {
        printEmptyLine();
        System.out.println("Would you like to generate a keystore with a self-signed certificate for you?");
        System.out.println("N.B.: Self-signed certificates do not work correctly with some versions of the Flash Player and some browsers!");
        System.out.println("Options are yes or no.");
        // Defaults to yes for a new configuration, otherwise to this run's earlier choice, which
        // starts as false.
        boolean suppliedGenerateKeys = configuration.isNewConfiguration() || generateKeyStore;
        generateKeyStore = SetupHelperMethods.getBooleanResponse(suppliedGenerateKeys);
        return generateKeyStore;
    }

    /**
     * Fixed keystore path and passwords used when a keystore is generated; they are written with
     * the configuration and passed to the key tool.
     */
    private void setDefaultKeyStoreSettings() {
        configuration.setKeyStorePath("conf/keystore.p12");
        configuration.setKeyStorePassword("keystoresecret");
        configuration.setKeyStoreKeyPassword("keystoresecret");
    }

    private void askKeyStoreSettings() {
        printEmptyLine();
        System.out.println("What is the path to the keystore?");
        // For a new configuration the offered default is empty, otherwise the stored value; the
        // same pattern applies to both passwords.
        String suppliedKeyStorePath = configuration.isNewConfiguration() ? "" : configuration.getKeyStorePath();
        configuration.setKeyStorePath(getStringResponse(suppliedKeyStorePath));
        printEmptyLine();
        System.out.println("What is the password to the keystore?");
        String suppliedKeyStorePassword = configuration.isNewConfiguration() ? "" : configuration.getKeyStorePassword();
        configuration.setKeyStorePassword(getStringResponse(suppliedKeyStorePassword));
        printEmptyLine();
        System.out.println("What is the password to the key in the keystore?");
        String suppliedKeyStoreKeyPassword = configuration.isNewConfiguration() ? "" : configuration.getKeyStoreKeyPassword();
        configuration.setKeyStoreKeyPassword(getStringResponse(suppliedKeyStoreKeyPassword));
    }

    // ---------------- Mutual SSL -------------------
    private boolean askToEnableMutualSsl() {
        printEmptyLine();
        System.out.println("Would you like to enable mutual SSL?");
        System.out.println("Options are yes or no.");
        // The default answer is yes for a new configuration and otherwise repeats the current
        // mutual SSL setting.
        boolean suppliedMutualSsl = configuration.isNewConfiguration() || configuration.isMutualSsl();
        configuration.setMutualSsl(SetupHelperMethods.getBooleanResponse(suppliedMutualSsl));
        return configuration.isMutualSsl();
    }

    private void askTrustStoreSettings() {
        printEmptyLine();
        System.out.println("What is the path to the truststore?");
        // New configurations get empty defaults; existing ones offer the stored truststore path
        // and password.
        String suppliedTrustStorePath = configuration.isNewConfiguration() ? "" : configuration.getTrustStorePath();
        configuration.setTrustStorePath(getStringResponse(suppliedTrustStorePath));
        printEmptyLine();
        System.out.println("What is the password to the truststore?");
        String suppliedTrustStorePassword = configuration.isNewConfiguration() ? "" : configuration.getTrustStorePassword();
        configuration.setTrustStorePassword(getStringResponse(suppliedTrustStorePassword));
    }

    // ---------------- Http Configuration --------------------
    private void askHttpBindAddressForJetty() {
        printEmptyLine();
        System.out.println("What http bind address would you like the server to listen on?");
        // A null or empty stored address is replaced by the default that listens on all
        // interfaces.
        String defaultAddress = isEmpty(configuration.getHttpBindAddress()) ? "0.0.0.0" : configuration.getHttpBindAddress();
        configuration.setHttpBindAddress(getStringResponse(defaultAddress));
    }

    private void askHttpPortForJetty() {
        printEmptyLine();
        System.out.println("What http port number would you like the server to listen on?");
        // Zero means no port is set: then 4517 is offered with SSL and 4516 without, e.g. SSL on
        // and port 0 offers 4517, while a stored 8080 is offered as 8080.
        int defaultPort = (configuration.isSsl()) ? 4517 : 4516;
        int suppliedPort = (configuration.getHttpPort() == 0) ? defaultPort : configuration.getHttpPort();
        configuration.setHttpPort(getValidIntegerResponse(suppliedPort));
    }

    private void askMinumAmountOfThreads() {
        printEmptyLine();
        System.out.println("Enter the minimum number of threads the HTTP server should use (recommended: 3 per client, so 30 for 10 concurrent users)");
        int minThreads = 30;
        // A stored value of 0 is treated as unset and 30 is offered instead.
        int suppliedMinThreads = (configuration.getMinThreads() == 0) ? minThreads : configuration.getMinThreads();
        configuration.setMinThreads(getValidIntegerResponse(suppliedMinThreads));
    }

    private void askMaximumAmountOfThreads() {
        printEmptyLine();
        System.out.println("Enter the maximum number of threads the HTTP server should use (recommended :3 per client, so 150 for 50 concurrent users)");
        int maxThreads = 150;
        // A stored value of 0 is treated as unset and 150 is offered instead.
        int suppliedMaxThreads = (configuration.getMaxThreads() == 0) ? maxThreads : configuration.getMaxThreads();
        configuration.setMaxThreads(getValidIntegerResponse(suppliedMaxThreads));
    }

    private void generateKeyStore() {
        String keyAlgorithm = "RSA";
        String keyStoreKeyAlias = "jetty";
        String dname = "CN=localhost,O=" + serverName + ",C=NL";

        try {
            // Any existing file at the path is deleted first, so the key tool creates a new store
            // instead of adding to the old one.
            File keyStoreFile = new File(configuration.getKeyStorePath());
            if (keyStoreFile.exists()) {
                System.out.println("Existing keystore " + configuration.getKeyStorePath() + " deleted.");
                keyStoreFile.delete();
            }

            System.out.println("Generating keystore...");

            // Creates an RSA key pair with a self-signed certificate, valid for 366 days, in a
            // PKCS12 store; the alias and passwords must match what the configuration holds.
            String[] keytoolArgs = new String[]{
                    "keytool",
                    "-genkey",
                    "-keyalg", keyAlgorithm,
                    "-keystore", configuration.getKeyStorePath(),
                    "-storepass", configuration.getKeyStorePassword(),
                    "-alias", keyStoreKeyAlias,
                    "-keypass", configuration.getKeyStoreKeyPassword(),
                    "-validity", "366",
                    "-dname", dname,
                    "-deststoretype", "pkcs12"
            };

            Process p = Runtime.getRuntime().exec(keytoolArgs);

            // Both output streams are drained on their own threads so the child process cannot
            // stall on a full pipe while waitFor blocks.
            Thread outputThread = new Thread(new InputStreamToOutputStream(p.getInputStream(), System.out));
            outputThread.start();

            Thread errorThread = new Thread(new InputStreamToOutputStream(p.getErrorStream(), System.err));
            errorThread.start();

            int exitValue;
            try {
                exitValue = p.waitFor();
            } catch (InterruptedException exc) {
                // An interrupt is turned into an IOException so that it ends in the same warning
                // as any other failure.
                throw new IOException(exc.toString());
            }
            if (exitValue != 0) {
                throw new IOException("keytool exited with status code " + exitValue);
            }
            System.out.println("Keystore generated.");
        } catch (IOException exc) {
            // A failed keystore generation does not abort setup; the configuration has already
            // been saved and only a warning is printed.
            System.err.println("WARNING: Could not generate keystore " + configuration.getKeyStorePath() + ": " + exc);
        }
    }

    /**
     * Removes the local repository and archive folders; each one is skipped when it does not
     * exist.
     */
    private void initializeRepository() {
        deleteDatabase("repository");
        deleteDatabase("archive");
    }

    private void deleteDatabase(final String database) {
        Path repositoryDbPath = Paths.get(database);
        if (Files.exists(repositoryDbPath)) {
            try (Stream<Path> walk = Files.walk(repositoryDbPath)) {
                // The walked paths are sorted in reverse, so a child such as repository/a/b comes
                // before repository/a and repository, and each folder is emptied before it is
                // deleted.
                walk.map(Path::toFile)
                        .sorted(Comparator.reverseOrder())
                        .forEach(File::delete);
            } catch (IOException e) {
                // An IO error while walking is reported but not rethrown, so reinitialisation
                // still prints its finished message.
                System.err.println("ERROR: Could not delete " + database + " database. " + e.getMessage());
            }
        }
    }

    /**
     * Copies one stream into another on whichever thread runs it; here it forwards the key tool's
     * standard output and error to the console.
     */
    private static class InputStreamToOutputStream implements Runnable {

        private InputStream in;
        private OutputStream out;


        public InputStreamToOutputStream(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        @Override
        public void run() {
            write(in, out);
        }
    }
}
