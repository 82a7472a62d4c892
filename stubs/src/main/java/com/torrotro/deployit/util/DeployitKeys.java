/*
 * Stand-in for the maker's key loader, which cannot be had here: loads the password-encryption key
 * from conf/repository-keystore.p12. Without a password it tries the empty one, then asks on the
 * console when there is one.
 */
package com.torrotro.deployit.util;

import java.io.Console;
import java.io.File;

import javax.crypto.SecretKey;

public final class DeployitKeys {
    private DeployitKeys() {
    }

    public static SecretKey getPasswordEncryptionKey(String keyStorePassword) {
        File keyStoreFile = new File("conf", DeployitKeyStore.KEYSTORE_FILE_NAME);
        if (keyStorePassword != null) {
            return DeployitKeyStore.load(keyStoreFile, keyStorePassword);
        }
        try {
            return DeployitKeyStore.load(keyStoreFile, "");
        } catch (DeployitKeyStoreException e) {
            Console console = System.console();
            if (!keyStoreFile.exists() || console == null) {
                throw e;
            }
            char[] password = console.readPassword("Please enter the password of the password encryption key store: ");
            return DeployitKeyStore.load(keyStoreFile, password == null ? "" : new String(password));
        }
    }
}
