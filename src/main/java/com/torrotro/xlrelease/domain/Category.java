package com.torrotro.xlrelease.domain;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The categories a template is filed under, known by their titles.
 */
public final class Category {
    private Category() {
    }

    /** The titles trimmed, without blank ones and without repeats, in their first order; null gives an empty set. */
    public static Set<String> sanitizeTitles(Collection<String> titles) {
        Set<String> sanitized = new LinkedHashSet<>();
        if (titles != null) {
            for (String title : titles) {
                if (title != null && !title.isBlank()) {
                    sanitized.add(title.trim());
                }
            }
        }
        return sanitized;
    }
}
