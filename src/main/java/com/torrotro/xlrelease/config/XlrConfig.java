package com.torrotro.xlrelease.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.eclipse.jetty.http.HttpCookie;

import scala.jdk.javaapi.CollectionConverters;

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

    /** Whether task scripts get password variable values in clear instead of encrypted. */
    public boolean isScriptSandboxDecryptPasswords() {
        return rootConfig.getBoolean("xl.security.scripting.sandbox.decryptPasswords");
    }

    /** How often the output of a running script is copied into the task's output comment. */
    public Duration durations_scriptOutputPollingInterval() {
        return rootConfig.getDuration("xl.durations.scriptOutputPollingInterval");
    }

    public Timeouts timeoutSettings() {
        return new Timeouts(rootConfig.getDuration("xl.timeouts.releaseActionResponse"));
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

    public boolean isLockTaskAssignmentDisabled() {
        return rootConfig.getBoolean("xl.tasks.lockTaskAssignmentDisabled");
    }

    public boolean isDefunctPhaseDeleteAllowed() {
        return rootConfig.getBoolean("xl.phases.defunctPhaseDeleteAllowed");
    }

    public boolean isAccountLockoutEnabled() {
        return rootConfig.getBoolean("xl.security.accountLockout.enabled");
    }

    public int maxFailedLoginAttempt() {
        return rootConfig.getInt("xl.security.accountLockout.maxFailedLoginAttempt");
    }

    public Duration accountLockoutDuration() {
        return rootConfig.getDuration("xl.security.accountLockout.duration");
    }

    public String userProfile_emailRegex() {
        return rootConfig.getString("xl.userProfile.emailRegex");
    }

    public boolean server_http_allowed_hosts_enabled() {
        return rootConfig.getBoolean("xl.server.http.allowed-hosts.enabled");
    }

    public List<String> server_http_allowed_hostnames() {
        return rootConfig.getStringList("xl.server.http.allowed-hosts.hostnames");
    }

    public HttpCookie.SameSite server_http_cookie_sameSite() {
        return HttpCookie.SameSite.from(rootConfig.getString("xl.server.http.cookie.sameSite"));
    }

    public String server_session_remember_me_key() {
        return rootConfig.getString("xl.server.session.remember-me.key");
    }

    public int server_session_remember_me_token_validity_seconds() {
        return (int) rootConfig.getDuration("xl.server.session.remember-me.tokenValidity").toSeconds();
    }

    public int server_session_maximum_sessions() {
        return rootConfig.getInt("xl.server.session.maximum-sessions");
    }

    public boolean server_session_exception_if_maximum_exceeded() {
        return rootConfig.getBoolean("xl.server.session.exception-if-maximum-exceeded");
    }

    public boolean server_session_storage_enabled() {
        return rootConfig.getBoolean("xl.server.session.storage.enabled");
    }

    public String server_session_storage_cleanupCron() {
        return rootConfig.getString("xl.server.session.storage.cleanup-cron");
    }

    public Server server() {
        return new Server(new Upload(rootConfig.getLong("xl.server.upload.maxSize"),
                CollectionConverters.asScala(rootConfig.getObject("xl.server.upload.allowedFileTypes").unwrapped()),
                rootConfig.getBoolean("xl.server.upload.shouldAnalyzeContent")));
    }

    /** Whether an administrator may hand the server new database credentials while it runs. */
    public boolean isLiveDbCredentialUpdateEnabled() {
        return rootConfig.getBoolean("xl.database.liveCredentialUpdate.enabled");
    }

    public AiFeature aiFeature() {
        Config ai = rootConfig.getConfig("xl.features.ai");
        return new AiFeature(ai.getBoolean("enabled"), ai.getString("assistantUrl"), ai.getDuration("uiTimeout").toMillis());
    }

    public Database database() {
        Config database = rootConfig.getConfig("xl.database");
        return new Database(database.getString("db-url"), database.getString("db-username"), database.getString("db-password"),
                database.getString("db-driver-classname"), database.getInt("max-pool-size"));
    }

    /** The cluster mode; its option is also the name of the Spring profile it activates. */
    public record ClusterMode(String configOption) {
    }

    /** How long a request waits for a release action, such as a value provider script. */
    public record Timeouts(Duration releaseActionResponse) {
    }

    public record Metrics(boolean enabled) {
    }

    public record Server(Upload upload) {
    }

    /** Uploads: the largest size in megabytes, the allowed file extensions (keys) and whether the content is checked. */
    public record Upload(long maxSize, scala.collection.Map<String, Object> allowedFileTypes, boolean shouldAnalyzeContent) {
    }

    /** The AI assistant of the user interface: whether it is offered, where it is, how long the UI waits for it. */
    public record AiFeature(boolean enabled, String assistantUrl, long uiTimeoutMs) {
    }

    public record Database(String dbUrl, String dbUsername, String dbPassword, String dbDriverClassname, int maxPoolSize) {
    }
}
