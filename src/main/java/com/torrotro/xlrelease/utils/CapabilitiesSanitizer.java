/*
 * Goes through the configuration items that CiHelper.getNestedCis returns for a root. For each one
 * it replaces a "capabilities" collection of strings with RunnerCapabilityValidator's sanitized
 * form, and it counts the items changed.
 */
package com.torrotro.xlrelease.utils;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xlrelease.domain.runner.RunnerCapabilityValidator;

import java.util.Collection;

/**
 * Covers the cast to Collection<String>, which containsOnlyStrings checks at runtime first.
 */
@SuppressWarnings("unchecked")
public final class CapabilitiesSanitizer {

    private static final String CAPABILITIES_PROPERTY = "capabilities";

    private CapabilitiesSanitizer() {
    }

    /**
     * Returns 0 for a null root. An item is skipped unchanged if it is not a
     * BaseConfigurationItem, lacks the property, holds something other than a collection, or holds
     * any non-String element.
     */
    public static int sanitize(ConfigurationItem root) {
        if (root == null) {
            return 0;
        }
        int updated = 0;
        for (ConfigurationItem configurationItem : CiHelper.getNestedCis(root)) {
            if (!(configurationItem instanceof BaseConfigurationItem item)) {
                continue;
            }
            if (!item.hasProperty(CAPABILITIES_PROPERTY)) {
                continue;
            }
            Object property = item.getProperty(CAPABILITIES_PROPERTY);
            if (!(property instanceof Collection<?> capabilities)) {
                continue;
            }
            if (!containsOnlyStrings(capabilities)) {
                continue;
            }
            Collection<String> sanitized = RunnerCapabilityValidator.sanitizeCapabilities((Collection<String>) capabilities);
            // Writes back and counts only when sanitizing changed the collection, so items that
            // are already sanitized add nothing.
            if (!sanitized.equals(capabilities)) {
                item.setProperty(CAPABILITIES_PROPERTY, sanitized);
                updated++;
            }
        }
        return updated;
    }

    private static boolean containsOnlyStrings(Collection<?> values) {
        // Null entries pass the check, so a collection containing nulls still reaches
        // sanitizeCapabilities.
        return values.stream().allMatch(value -> value == null || value instanceof String);
    }
}
