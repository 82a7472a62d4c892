package com.torrotro.xlrelease.utils;

import com.torrotro.xlrelease.variable.VariableHelper;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Hides the values of password variables in script output: every occurrence of such a value is
 * replaced by the password mask.
 */
public class SensitiveValueScrubber {
    private static final SensitiveValueScrubber DISABLED = new SensitiveValueScrubber(List.of(), Map.of());

    /** The values to hide, longest first, so a value that contains another is hidden whole. */
    private final List<String> values;

    /**
     * @param variablesUsed  the keys (with or without {@code ${}}) of the variables the task used
     * @param passwordValues the plain values of the password variables, by {@code ${key}} or key;
     *                       those of the used variables are hidden
     */
    public SensitiveValueScrubber(Collection<String> variablesUsed, Map<String, String> passwordValues) {
        this.values = passwordValues.entrySet().stream()
                .filter(entry -> isUsed(VariableHelper.withoutVariableSyntax(entry.getKey()), variablesUsed))
                .map(Map.Entry::getValue)
                .filter(value -> value != null && !value.isEmpty())
                .distinct()
                .sorted(Comparator.comparingInt(String::length).reversed())
                .toList();
    }

    /** A scrubber that leaves every text as it is. */
    public static SensitiveValueScrubber disabled() {
        return DISABLED;
    }

    public String scrubValues(String text) {
        if (text == null || values.isEmpty()) {
            return text;
        }
        String scrubbed = text;
        for (String value : values) {
            scrubbed = scrubbed.replace(value, PasswordVerificationUtils.PASSWORD_MASK());
        }
        return scrubbed;
    }

    private static boolean isUsed(String key, Collection<String> variablesUsed) {
        return variablesUsed.contains(key) || variablesUsed.contains("${" + key + "}");
    }
}
