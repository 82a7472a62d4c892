/*
 * Moves a user's account data between the public API's JSON and the domain UserProfile. The
 * three-argument constructor copies a profile into the fields and turns the internal flag into
 * external, and the four-argument one also sets the personal access token flag. toUserProfile goes
 * the other way and builds a new profile from the fields. Both password fields are write-only for
 * Jackson, so they are read from request bodies but left out when an account is serialized.
 */
package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.xlrelease.domain.UserProfile;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * A user: the profile, whether the user is external (known from an outside directory, not stored
 * with a password) and, on input only, the new and the previous password.
 */
public class UserAccount {
    private String username;
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String password;
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String previousPassword;
    private String email;
    private String fullName;
    /**
     * Defaults to true, so an account read from JSON without loginAllowed is allowed to log in.
     */
    private boolean loginAllowed = true;
    private boolean external;
    private boolean analyticsEnabled;
    private String dateFormat;
    private String timeFormat;
    private String timezone;
    /**
     * An Integer rather than an int, so it stays null when neither the profile nor the request
     * sets it.
     */
    private Integer firstDayOfWeek;
    private String defaultGlobalPage;
    private String defaultFolderPage;
    /**
     * Only the profile constructors set this. It has no setter, and toUserProfile does not carry
     * it back.
     */
    private Date lastActive;
    /**
     * Of the constructors, only the four-argument one sets this, and nothing else writes it, so it
     * is otherwise false.
     */
    private boolean personalAccessTokenEnabled;

    public UserAccount() {
    }

    /**
     * The profile must not be null, because its getters are called directly. Passing internal=true
     * gives external=false, and the reverse.
     */
    public UserAccount(String username, UserProfile profile, boolean internal) {
        this.username = username;
        this.email = profile.getEmail();
        this.fullName = profile.getFullName();
        this.loginAllowed = profile.isLoginAllowed();
        this.external = !internal;
        this.analyticsEnabled = profile.isAnalyticsEnabled();
        this.dateFormat = profile.getDateFormat();
        this.timeFormat = profile.getTimeFormat();
        this.timezone = profile.getTimezone();
        this.firstDayOfWeek = profile.getFirstDayOfWeek();
        this.defaultGlobalPage = profile.getDefaultGlobalPage();
        this.defaultFolderPage = profile.getDefaultFolderPage();
        this.lastActive = profile.getLastActive();
    }

    public UserAccount(String username, UserProfile profile, boolean internal, boolean personalAccessTokenEnabled) {
        // Runs the three-argument constructor first, so all profile fields are filled before the
        // token flag is set.
        this(username, profile, internal);
        this.personalAccessTokenEnabled = personalAccessTokenEnabled;
    }

    /** The profile the account describes; its last active time is not part of it. */
    public UserProfile toUserProfile() {
        // Username, email, full name and login flag go through the constructor, whose last
        // argument is null. The passwords and the external flag have no place in the profile, and
        // because each call builds a new profile, later changes to it do not touch this account.
        UserProfile profile = new UserProfile(username, email, fullName, loginAllowed, null);
        profile.setAnalyticsEnabled(analyticsEnabled);
        profile.setDateFormat(dateFormat);
        profile.setTimeFormat(timeFormat);
        profile.setTimezone(timezone);
        profile.setFirstDayOfWeek(firstDayOfWeek);
        profile.setDefaultGlobalPage(defaultGlobalPage);
        profile.setDefaultFolderPage(defaultFolderPage);
        return profile;
    }

    public boolean hasPassword() {
        // Only isEmpty is checked, so null and "" count as no password, but a whitespace-only
        // password such as " " counts as one.
        return password != null && !password.isEmpty();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPreviousPassword() {
        return previousPassword;
    }

    public void setPreviousPassword(String previousPassword) {
        this.previousPassword = previousPassword;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public boolean isLoginAllowed() {
        return loginAllowed;
    }

    public void setLoginAllowed(boolean loginAllowed) {
        this.loginAllowed = loginAllowed;
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    public void setAnalyticsEnabled(boolean analyticsEnabled) {
        this.analyticsEnabled = analyticsEnabled;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public Integer getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    public void setFirstDayOfWeek(Integer firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
    }

    public String getDefaultGlobalPage() {
        return defaultGlobalPage;
    }

    public void setDefaultGlobalPage(String defaultGlobalPage) {
        this.defaultGlobalPage = defaultGlobalPage;
    }

    public String getDefaultFolderPage() {
        return defaultFolderPage;
    }

    public void setDefaultFolderPage(String defaultFolderPage) {
        this.defaultFolderPage = defaultFolderPage;
    }

    public Date getLastActive() {
        return lastActive;
    }

    public boolean isPersonalAccessTokenEnabled() {
        return personalAccessTokenEnabled;
    }
}
