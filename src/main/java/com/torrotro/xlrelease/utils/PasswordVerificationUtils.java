package com.torrotro.xlrelease.utils;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Views never show passwords: they show {@link #PASSWORD_MASK()} instead. When a client sends the
 * mask back, the password was not changed and the stored one is kept.
 */
public final class PasswordVerificationUtils {
    private static final String MASK = "********";

    private PasswordVerificationUtils() {
    }

    /** The text shown in place of a password. */
    public static String PASSWORD_MASK() {
        return MASK;
    }

    /** The stored value when the incoming one is the mask, else the incoming one. */
    public static <T> T replacePasswordIfNeeded(T stored, T incoming) {
        return isMask(incoming) ? stored : incoming;
    }

    /**
     * For every password property of the updated CI and of the CIs nested in it that holds the
     * mask, puts back the value of the original: the original root for the root, the nested CI
     * with the same id for a nested one. A mask with no original value to put back becomes null.
     */
    public static void replacePasswordPropertiesInCiIfNeededJava(Optional<? extends ConfigurationItem> original, ConfigurationItem updated) {
        if (updated == null) {
            return;
        }
        Map<String, ConfigurationItem> originalsById = new HashMap<>();
        original.ifPresent(root -> CiHelper.getNestedCis(root).stream()
                .filter(ci -> ci != root && ci.getId() != null)
                .forEach(ci -> originalsById.putIfAbsent(ci.getId(), ci)));
        for (ConfigurationItem ci : CiHelper.getNestedCis(updated)) {
            ConfigurationItem originalCi = ci == updated ? original.orElse(null) : originalsById.get(ci.getId());
            for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
                if (property.isPassword() && property.getKind() == PropertyKind.STRING && isMask(property.get(ci))) {
                    property.set(ci, storedValue(originalCi, property));
                }
            }
        }
    }

    private static Object storedValue(ConfigurationItem original, PropertyDescriptor property) {
        if (original == null || !original.hasProperty(property.getName())) {
            return null;
        }
        return original.getProperty(property.getName());
    }

    private static boolean isMask(Object value) {
        return MASK.equals(value);
    }
}
