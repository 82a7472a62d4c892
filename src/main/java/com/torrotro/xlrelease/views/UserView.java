/*
 * Holds a user's name, full name and email as plain mutable fields, with equality and hash code
 * both built from the same three fields.
 */
package com.torrotro.xlrelease.views;

import java.util.Objects;

/**
 * A user as the UI shows it: user name, full name and email. Equal views (all three equal) collapse
 * in sets.
 */
public class UserView {
    private String username;
    private String fullName;
    private String email;

    public UserView() {
    }

    public UserView(String username, String fullName) {
        // The two-argument form leaves the email null, and equals still matches two views whose
        // emails are both null.
        this(username, fullName, null);
    }

    public UserView(String username, String fullName, String email) {
        this.username = username;
        this.fullName = fullName;
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public boolean equals(Object o) {
        // The pattern match rejects null and any other type, and each field goes through
        // Objects.equals so nulls match nulls, e.g. ("ann", null, null) equals another ("ann",
        // null, null).
        return o instanceof UserView other && Objects.equals(username, other.username) && Objects.equals(fullName, other.fullName) && Objects.equals(email, other.email);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal views hash alike.
        return Objects.hash(username, fullName, email);
    }
}
