/*
 * Stand-in for the maker's server configuration file, which cannot be had here: reads and writes
 * conf/xl-release-server.conf as Java properties, with the password values encrypted.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.util.PasswordEncrypter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class ServerConfigFile {
    private final File file;

    public ServerConfigFile(File file) {
        this.file = file;
    }

    public boolean exists() {
        return file.exists();
    }

    public String getName() {
        return file.getName();
    }

    public ServerConfiguration loadConfig() {
        return loadConfig(true, true);
    }

    /**
     * Reads the file into a new configuration, over the defaults when asked; the passwords are
     * decrypted when asked, which needs an initialised PasswordEncrypter.
     */
    public ServerConfiguration loadConfig(boolean setDefaults, boolean loadEncryptedPasswords) {
        ServerConfiguration configuration = new ServerConfiguration();
        if (setDefaults) {
            configuration.setDefaults();
        }
        read(configuration);
        if (loadEncryptedPasswords) {
            configuration.loadEncryptedPasswords();
        }
        return configuration;
    }

    /** Reads the file into the configuration with the passwords decrypted, which needs an initialised PasswordEncrypter. */
    public void readIntoConfiguration(ServerConfiguration configuration) {
        read(configuration);
        configuration.loadEncryptedPasswords();
    }

    private void read(ServerConfiguration configuration) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        }
        configuration.load(properties);
        configuration.markRead();
    }

    public void writeConfiguration(ServerConfiguration configuration) {
        Properties properties = new Properties();
        properties.putAll(configuration.getValues());
        PasswordEncrypter encrypter = PasswordEncrypter.getInstance();
        for (String key : ServerConfiguration.PASSWORD_KEYS) {
            String value = properties.getProperty(key);
            if (value != null && !value.isEmpty()) {
                properties.setProperty(key, encrypter.ensureEncrypted(value));
            }
        }
        File folder = file.getAbsoluteFile().getParentFile();
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, "Release server configuration");
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + file, e);
        }
        configuration.clearDirty();
    }

    /** Writes the configuration back only when loading changed it. */
    public void saveDirtyConfiguration(ServerConfiguration configuration) {
        if (configuration.isDirty()) {
            writeConfiguration(configuration);
        }
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
