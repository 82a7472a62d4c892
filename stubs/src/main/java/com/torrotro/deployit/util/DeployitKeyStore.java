/*
 * Stand-in for the maker's key store helper, which cannot be had here: the password-encryption key
 * is a random AES key kept in a PKCS12 key store under conf/, protected by an optional password.
 */
package com.torrotro.deployit.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public final class DeployitKeyStore {
    public static final String KEYSTORE_FILE_NAME = "repository-keystore.p12";
    static final String KEY_ALIAS = "password-encryption-key";

    private static SecretKey passwordEncryptionKey;

    private DeployitKeyStore() {
    }

    /** Writes a new key store holding a fresh random key into the folder and keeps the key. */
    public static synchronized void generateRandomKeyStore(File confDir, String keyStorePassword) {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey key = generator.generateKey();
            char[] password = toChars(keyStorePassword);
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, password);
            keyStore.setEntry(KEY_ALIAS, new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection(password));
            confDir.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(confDir, KEYSTORE_FILE_NAME))) {
                keyStore.store(out, password);
            }
            passwordEncryptionKey = key;
        } catch (Exception e) {
            throw new DeployitKeyStoreException("Could not generate the password encryption key store in " + confDir, e);
        }
    }

    public static synchronized SecretKey getPasswordEncryptionKey() {
        return passwordEncryptionKey;
    }

    /** Reads the key from the key store file; a wrong password or a missing file throws. */
    static SecretKey load(File keyStoreFile, String keyStorePassword) {
        if (!keyStoreFile.exists()) {
            throw new DeployitKeyStoreException("The password encryption key store " + keyStoreFile + " does not exist. Run the setup to generate it.");
        }
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            char[] password = toChars(keyStorePassword);
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, new KeyStore.PasswordProtection(password));
            if (entry == null) {
                throw new DeployitKeyStoreException("The key store " + keyStoreFile + " holds no password encryption key.");
            }
            return entry.getSecretKey();
        } catch (DeployitKeyStoreException e) {
            throw e;
        } catch (Exception e) {
            throw new DeployitKeyStoreException("Could not read the password encryption key from " + keyStoreFile, e);
        }
    }

    private static char[] toChars(String password) {
        return password == null ? new char[0] : password.toCharArray();
    }
}
