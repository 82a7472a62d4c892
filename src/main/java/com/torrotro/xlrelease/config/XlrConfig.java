package com.torrotro.xlrelease.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Typed view over the server's HOCON configuration: the defaults of the class path resource
 * {@value #DEFAULTS_RESOURCE}, overridden by conf/xl-release.conf when present. The accessor names
 * follow the configuration paths.
 */
public class XlrConfig {
    private static final String DEFAULTS_RESOURCE = "xl-release-default.conf";
    private static final String CONFIG_NAME = "xl-release.conf";

    private static XlrConfig instance;

    private final Config rootConfig;

    public XlrConfig(Config config) {
        this.rootConfig = config.resolve();
    }

    /** The boot configuration, read once from conf/xl-release.conf over the defaults. */
    public static synchronized XlrConfig bootConfig() {
        if (instance == null) {
            Config defaults = ConfigFactory.parseResources(XlrConfig.class.getClassLoader(), DEFAULTS_RESOURCE);
            instance = new XlrConfig(ConfigFactory.parseFile(new File("conf", CONFIG_NAME)).withFallback(defaults));
        }
        return instance;
    }

    public static XlrConfig getInstance() {
        return bootConfig();
    }

    public static String defaultConfigName() {
        return CONFIG_NAME;
    }

    public Config rootConfig() {
        return rootConfig;
    }

    public Config getRootConfig() {
        return rootConfig;
    }

    public boolean isClusterEnabled() {
        return !clusterMode().configOption().equals("default");
    }

    public ClusterMode clusterMode() {
        return new ClusterMode(rootConfig.getString("xl.cluster.mode"));
    }

    public boolean isOidcEnabled() {
        return rootConfig.getBoolean("xl.security.auth.oidc.enabled");
    }

    public int maxStringLength() {
        return rootConfig.getInt("xl.json.maxStringLength");
    }

    public boolean maintenanceModeEnabled() {
        return rootConfig.getBoolean("xl.maintenanceMode.enabled");
    }

    public boolean isVerifyUpgraderMode() {
        return rootConfig.getBoolean("xl.upgrader.verifyMode");
    }

    public boolean isScriptSandboxEnabled() {
        return rootConfig.getBoolean("xl.security.scripting.sandbox.enabled");
    }

    public Path reportingEngineLocation() {
        return Paths.get(rootConfig.getString("xl.reporting.engine.location"));
    }

    public boolean server_http2_enabled() {
        return rootConfig.getBoolean("xl.server.http2.enabled");
    }

    public boolean server_ssl_sniHostCheck() {
        return rootConfig.getBoolean("xl.server.ssl.sniHostCheck");
    }

    public List<String> server_ssl_excludedProtocols() {
        return rootConfig.getStringList("xl.server.ssl.excludedProtocols");
    }

    public List<String> server_ssl_includedProtocols() {
        return rootConfig.getStringList("xl.server.ssl.includedProtocols");
    }

    public Metrics metrics() {
        return new Metrics(rootConfig.getBoolean("xl.metrics.enabled"));
    }

    public Database database() {
        Config database = rootConfig.getConfig("xl.database");
        return new Database(database.getString("db-url"), database.getString("db-username"), database.getString("db-password"),
                database.getString("db-driver-classname"), database.getInt("max-pool-size"));
    }

    /** The cluster mode; its option is also the name of the Spring profile it activates. */
    public record ClusterMode(String configOption) {
    }

    public record Metrics(boolean enabled) {
    }

    public record Database(String dbUrl, String dbUsername, String dbPassword, String dbDriverClassname, int maxPoolSize) {
    }
}
