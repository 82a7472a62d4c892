package com.torrotro.xlrelease.domain.runner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Rules for the capabilities of runners and container tasks. A capability is a label of 1 to 63
 * letters, digits, '-', '_' or '.', starting and ending with a letter or a digit; case matters.
 */
public final class RunnerCapabilityValidator {
    public static final int MAX_CAPABILITY_LENGTH = 63;

    private static final Pattern CAPABILITY = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9._-]*[A-Za-z0-9])?");

    private RunnerCapabilityValidator() {
    }

    /**
     * The first problem found, or empty when every capability is valid; null or no capabilities
     * are valid.
     */
    public static Optional<String> validateCapabilities(Collection<?> capabilities) {
        if (capabilities == null) {
            return Optional.empty();
        }
        for (Object capability : capabilities) {
            if (capability == null || capability.toString().isBlank()) {
                return Optional.of("A capability cannot be empty.");
            }
            if (!isValid(capability.toString())) {
                return Optional.of(String.format("Invalid capability '%s': a capability is 1 to %d letters, digits, '-', '_' or '.', "
                        + "starting and ending with a letter or a digit.", capability, MAX_CAPABILITY_LENGTH));
            }
        }
        return Optional.empty();
    }

    /**
     * The capabilities trimmed, without empty, invalid or repeated ones, in their order; a set
     * gives a set and any other collection a list, so the result equals the input when nothing
     * changed. Null gives an empty list.
     */
    public static Collection<String> sanitizeCapabilities(Collection<String> capabilities) {
        Set<String> kept = new LinkedHashSet<>();
        if (capabilities != null) {
            for (String capability : capabilities) {
                String trimmed = capability == null ? "" : capability.trim();
                if (isValid(trimmed)) {
                    kept.add(trimmed);
                }
            }
        }
        return capabilities instanceof Set ? kept : new ArrayList<>(kept);
    }

    private static boolean isValid(String capability) {
        return capability.length() <= MAX_CAPABILITY_LENGTH && CAPABILITY.matcher(capability).matches();
    }
}
