package com.torrotro.xlrelease.api.v1.views;

/**
 * A user or group that holds a role: its name and, for a known user, the full name.
 */
public class PrincipalView {
    private String username;
    private String fullname;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    @Override
    public String toString() {
        return username;
    }
}
