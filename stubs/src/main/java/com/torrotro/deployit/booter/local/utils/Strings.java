/*
 * Stand-in for the maker's booter string helpers, which cannot be had here: null-safe emptiness
 * and blankness tests over commons-lang3.
 */
package com.torrotro.deployit.booter.local.utils;

import org.apache.commons.lang3.StringUtils;

public final class Strings {
    private Strings() {
    }

    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return StringUtils.isNotEmpty(s);
    }

    public static boolean isBlank(String s) {
        return StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(String s) {
        return StringUtils.isNotBlank(s);
    }
}
