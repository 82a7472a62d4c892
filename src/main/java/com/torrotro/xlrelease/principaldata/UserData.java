package com.torrotro.xlrelease.principaldata;

import java.io.Serializable;

/**
 * What a user data provider knows of a user; {@link #NOT_FOUND} when it does not know the user.
 */
public class UserData implements Serializable {
    public static final UserData NOT_FOUND = new UserData(null, null, null);

    private final String email;
    private final String fullName;
    private final String externalId;

    public UserData(String email, String fullName, String externalId) {
        this.email = email;
        this.fullName = fullName;
        this.externalId = externalId;
    }

    public String getEmail() {
        return email;
    }

    public String getFullName() {
        return fullName;
    }

    public String getExternalId() {
        return externalId;
    }

    public boolean isFound() {
        return this != NOT_FOUND;
    }
}
