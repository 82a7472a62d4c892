package com.torrotro.xlrelease.script;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;

/**
 * Puts the clear text into the password properties of a CI (and of the CIs nested in it) that
 * hold encrypted values.
 */
public final class EncryptionHelper {
    private EncryptionHelper() {
    }

    public static void decrypt(ConfigurationItem ci) {
        for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = property.get(ci);
            if (property.isPassword() && value instanceof String text) {
                property.set(ci, PasswordEncrypter.getInstance().ensureDecrypted(text));
            } else if (property.getKind() == PropertyKind.CI && property.isNested() && value instanceof ConfigurationItem nested) {
                decrypt(nested);
            }
        }
    }
}
