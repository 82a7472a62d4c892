/*
 * Stand-in for the maker's password encrypter, which cannot be had here: AES-GCM with the
 * password-encryption key; an encrypted value is "{aes}" followed by Base64 of IV and cipher text.
 */
package com.torrotro.deployit.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class PasswordEncrypter {
    private static final String PREFIX = "{aes}";
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static PasswordEncrypter instance;

    private final SecretKey key;

    private PasswordEncrypter(SecretKey key) {
        this.key = key;
    }

    public static synchronized void init(SecretKey key) {
        instance = new PasswordEncrypter(key);
    }

    public static synchronized PasswordEncrypter getInstance() {
        if (instance == null) {
            throw new IllegalStateException("The password encrypter has not been initialized with a key.");
        }
        return instance;
    }

    public boolean isEncrypted(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    public boolean isEncodedAndDecryptable(String value) {
        if (!isEncrypted(value)) {
            return false;
        }
        try {
            decrypt(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] all = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            return PREFIX + Base64.getEncoder().encodeToString(all);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt value", e);
        }
    }

    /** Decrypts an encrypted value; a value that is not encrypted is returned as it is. */
    public String decrypt(String value) {
        if (!isEncrypted(value)) {
            return value;
        }
        try {
            byte[] all = Base64.getDecoder().decode(value.substring(PREFIX.length()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, all, 0, IV_LENGTH));
            return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IllegalArgumentException("Could not decrypt value", e);
        }
    }

    public String ensureEncrypted(String value) {
        return isEncrypted(value) ? value : encrypt(value);
    }

    public String ensureDecrypted(String value) {
        return isEncodedAndDecryptable(value) ? decrypt(value) : value;
    }

    /** As ensureDecrypted(String) for a text; any other value is returned as it is. */
    public Object ensureDecrypted(Object value) {
        return value instanceof String text ? ensureDecrypted(text) : value;
    }
}
