package com.torrotro.xlrelease.views.users;

import jakarta.ws.rs.QueryParam;

/**
 * Filters of a search for user profiles (query parameters of the same names): the user name, email
 * or full name contains the text ignoring case, login allowed or not; null = no filter.
 */
public class UserFilters {
    @QueryParam("username")
    private String username;
    @QueryParam("email")
    private String email;
    @QueryParam("fullName")
    private String fullName;
    @QueryParam("loginAllowed")
    private Boolean loginAllowed;

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getFullName() {
        return fullName;
    }

    public Boolean getLoginAllowed() {
        return loginAllowed;
    }
}
