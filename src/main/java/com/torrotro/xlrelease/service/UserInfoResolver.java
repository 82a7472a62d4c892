package com.torrotro.xlrelease.service;

import org.apache.commons.lang3.StringUtils;

/**
 * How a user is shown: by full name when there is one.
 */
public final class UserInfoResolver {

    private UserInfoResolver() {
    }

    /** The full name if it is not blank, else the user name. */
    public static String getFullNameOrUsernameOf(String username, String fullName) {
        return StringUtils.isNotBlank(fullName) ? fullName : username;
    }
}
