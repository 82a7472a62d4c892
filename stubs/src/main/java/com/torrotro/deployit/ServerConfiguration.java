/*
 * Stand-in for the maker's server configuration, which cannot be had here: the web-server settings
 * kept in conf/xl-release-server.conf (Java properties). Numbers use 0 for "unset". Password values
 * are held decrypted; ServerConfigFile writes them encrypted.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.util.PasswordEncrypter;

import java.util.List;
import java.util.Properties;

public class ServerConfiguration {
    static final String KEY_SSL = "ssl";
    static final String KEY_MUTUAL_SSL = "ssl.mutual";
    static final String KEY_SSL_PROTOCOL = "ssl.protocol";
    static final String KEY_KEYSTORE_PATH = "keystore.path";
    static final String KEY_KEYSTORE_PASSWORD = "keystore.password";
    static final String KEY_KEYSTORE_KEYPASSWORD = "keystore.keypassword";
    static final String KEY_TRUSTSTORE_PATH = "truststore.path";
    static final String KEY_TRUSTSTORE_PASSWORD = "truststore.password";
    static final String KEY_HTTP_BIND_ADDRESS = "http.bind.address";
    static final String KEY_HTTP_PORT = "http.port";
    static final String KEY_WEB_CONTEXT_ROOT = "http.context.root";
    static final String KEY_SERVER_URL = "server.url";
    static final String KEY_MIN_THREADS = "threads.min";
    static final String KEY_MAX_THREADS = "threads.max";
    static final String KEY_ADMIN_PASSWORD = "admin.password";
    static final String KEY_REPOSITORY_KEYSTORE_PASSWORD = "repository.keystore.password";
    static final String KEY_SECURE_COOKIE_ENABLED = "secure.cookie.enabled";
    static final String KEY_CLIENT_SESSION_TIMEOUT_MINUTES = "client.session.timeout.minutes";

    /** The keys whose values are stored encrypted. */
    static final List<String> PASSWORD_KEYS = List.of(KEY_KEYSTORE_PASSWORD, KEY_KEYSTORE_KEYPASSWORD,
            KEY_TRUSTSTORE_PASSWORD, KEY_ADMIN_PASSWORD);

    private static ServerConfiguration instance;

    private final Properties values = new Properties();
    private boolean newConfiguration = true;
    private boolean dirty;

    public ServerConfiguration() {
        setDefaults();
    }

    public static synchronized void setInstance(ServerConfiguration configuration) {
        instance = configuration;
    }

    public static synchronized ServerConfiguration getInstance() {
        return instance;
    }

    /** Resets every setting to its default; the HTTP port becomes unset (0), the admin password "admin". */
    public void setDefaults() {
        values.clear();
        setSsl(false);
        setMutualSsl(false);
        setHttpBindAddress("0.0.0.0");
        setHttpPort(0);
        setWebContextRoot("/");
        setMinThreads(30);
        setMaxThreads(150);
        setAdminPassword("admin");
    }

    /** Takes every setting given in the properties; password values may be encrypted. */
    public void load(Properties properties) {
        properties.stringPropertyNames().forEach(key -> values.setProperty(key, properties.getProperty(key)));
    }

    /**
     * Decrypts the password values read from the file. A value that was not stored encrypted makes
     * the configuration dirty, so that it is written back encrypted.
     */
    public void loadEncryptedPasswords() {
        PasswordEncrypter encrypter = PasswordEncrypter.getInstance();
        for (String key : PASSWORD_KEYS) {
            String value = values.getProperty(key);
            if (value != null && !value.isEmpty()) {
                if (!encrypter.isEncrypted(value)) {
                    dirty = true;
                }
                values.setProperty(key, encrypter.ensureDecrypted(value));
            }
        }
    }

    Properties getValues() {
        return values;
    }

    void markRead() {
        newConfiguration = false;
    }

    boolean isDirty() {
        return dirty;
    }

    void clearDirty() {
        dirty = false;
    }

    public boolean isNewConfiguration() {
        return newConfiguration;
    }

    public boolean isSsl() {
        return getBoolean(KEY_SSL);
    }

    public void setSsl(boolean ssl) {
        set(KEY_SSL, String.valueOf(ssl));
    }

    public boolean isMutualSsl() {
        return getBoolean(KEY_MUTUAL_SSL);
    }

    public void setMutualSsl(boolean mutualSsl) {
        set(KEY_MUTUAL_SSL, String.valueOf(mutualSsl));
    }

    public String getSslProtocol() {
        return values.getProperty(KEY_SSL_PROTOCOL);
    }

    public String getKeyStorePath() {
        return values.getProperty(KEY_KEYSTORE_PATH);
    }

    public void setKeyStorePath(String keyStorePath) {
        set(KEY_KEYSTORE_PATH, keyStorePath);
    }

    public String getKeyStorePassword() {
        return values.getProperty(KEY_KEYSTORE_PASSWORD);
    }

    public void setKeyStorePassword(String keyStorePassword) {
        set(KEY_KEYSTORE_PASSWORD, keyStorePassword);
    }

    public String getKeyStoreKeyPassword() {
        return values.getProperty(KEY_KEYSTORE_KEYPASSWORD);
    }

    public void setKeyStoreKeyPassword(String keyStoreKeyPassword) {
        set(KEY_KEYSTORE_KEYPASSWORD, keyStoreKeyPassword);
    }

    public String getTrustStorePath() {
        return values.getProperty(KEY_TRUSTSTORE_PATH);
    }

    public void setTrustStorePath(String trustStorePath) {
        set(KEY_TRUSTSTORE_PATH, trustStorePath);
    }

    public String getTrustStorePassword() {
        return values.getProperty(KEY_TRUSTSTORE_PASSWORD);
    }

    public void setTrustStorePassword(String trustStorePassword) {
        set(KEY_TRUSTSTORE_PASSWORD, trustStorePassword);
    }

    public String getHttpBindAddress() {
        return values.getProperty(KEY_HTTP_BIND_ADDRESS);
    }

    public void setHttpBindAddress(String httpBindAddress) {
        set(KEY_HTTP_BIND_ADDRESS, httpBindAddress);
    }

    public int getHttpPort() {
        return getInt(KEY_HTTP_PORT);
    }

    public void setHttpPort(int httpPort) {
        set(KEY_HTTP_PORT, String.valueOf(httpPort));
    }

    public String getWebContextRoot() {
        return values.getProperty(KEY_WEB_CONTEXT_ROOT, "/");
    }

    public void setWebContextRoot(String webContextRoot) {
        set(KEY_WEB_CONTEXT_ROOT, webContextRoot);
    }

    /** The public URL when one is set, else the one derived from the HTTP settings. */
    public String getServerUrl() {
        String serverUrl = values.getProperty(KEY_SERVER_URL);
        return serverUrl == null || serverUrl.isEmpty() ? getDerivedServerUrl() : serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        set(KEY_SERVER_URL, serverUrl);
    }

    public String getDerivedServerUrl() {
        String bindAddress = getHttpBindAddress();
        String host = bindAddress == null || bindAddress.isEmpty() || bindAddress.equals("0.0.0.0") ? "localhost" : bindAddress;
        String contextRoot = getWebContextRoot().endsWith("/") ? getWebContextRoot() : getWebContextRoot() + "/";
        return (isSsl() ? "https" : "http") + "://" + host + ":" + getHttpPort() + contextRoot;
    }

    public int getMinThreads() {
        return getInt(KEY_MIN_THREADS);
    }

    public void setMinThreads(int minThreads) {
        set(KEY_MIN_THREADS, String.valueOf(minThreads));
    }

    public int getMaxThreads() {
        return getInt(KEY_MAX_THREADS);
    }

    public void setMaxThreads(int maxThreads) {
        set(KEY_MAX_THREADS, String.valueOf(maxThreads));
    }

    public String getAdminPassword() {
        return values.getProperty(KEY_ADMIN_PASSWORD);
    }

    public void setAdminPassword(String adminPassword) {
        set(KEY_ADMIN_PASSWORD, adminPassword);
    }

    public String getRepositoryKeyStorePassword() {
        return values.getProperty(KEY_REPOSITORY_KEYSTORE_PASSWORD);
    }

    /** Whether cookies carry the Secure flag on a server that is not itself served over SSL. */
    public boolean isSecureCookieEnabled() {
        return getBoolean(KEY_SECURE_COOKIE_ENABLED);
    }

    /** The idle time after which a client session ends; 0 = unset. */
    public int getClientSessionTimeoutMinutes() {
        return getInt(KEY_CLIENT_SESSION_TIMEOUT_MINUTES);
    }

    private void set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
    }

    private boolean getBoolean(String key) {
        return Boolean.parseBoolean(values.getProperty(key));
    }

    private int getInt(String key) {
        String value = values.getProperty(key);
        return value == null || value.isBlank() ? 0 : Integer.parseInt(value.trim());
    }
}
