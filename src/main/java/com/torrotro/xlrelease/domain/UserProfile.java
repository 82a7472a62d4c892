/*
 * Holds a user's profile as a configuration item under the configuration root: contact fields,
 * whether the user may log in, an id in an outside directory, display preferences for dates,
 * times, timezone and calendars, and default landing pages. The id is the user name, either plain
 * or behind the ROOT prefix. getName strips that prefix, and getCanonicalId lowercases the result
 * so that lookups ignore case. The other fields are plain properties read and written through
 * getters and setters, except lastActive, which has only a getter.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Date;
import java.util.Locale;

/**
 * The profile of a user: contact data, display preferences and whether the user may log in. Its
 * id is the user name (older ids are {@link #ROOT} + "/" + the user name); profiles are found by
 * their canonical id, the user name in lower case.
 */
@Metadata(root = Metadata.ConfigurationItemRoot.CONFIGURATION, description = "The profile of a user.")
public class UserProfile extends BaseConfigurationItem {
    /** The parent of the profile ids. */
    public static final String ROOT = Metadata.ConfigurationItemRoot.CONFIGURATION.getRootNodeName() + "/Users";

    @Property
    private String email;
    @Property
    private String fullName;
    /**
     * Starts as true to match the declared default value, so a profile built in code agrees with
     * the descriptor default.
     */
    @Property(defaultValue = "true", description = "The user may log in; takes a licence seat once the user has been active.")
    private boolean loginAllowed = true;
    @Property(hidden = true, description = "The id of the user in the outside directory that provides the user's data.")
    private String externalId;
    /**
     * Read-only property: this class offers only a getter for it.
     */
    @Property(readonly = true, description = "When the user was last active.")
    private Date lastActive;
    @Property
    private String dateFormat;
    @Property
    private String timeFormat;
    @Property
    private String timezone;
    /**
     * Integer rather than int, so it can be null when no day has been chosen.
     */
    @Property(description = "The first day of the week in calendars.")
    private Integer firstDayOfWeek;
    @Property
    private boolean analyticsEnabled;
    @Property
    private String defaultGlobalPage;
    @Property
    private String defaultFolderPage;
    @Property(hidden = true)
    private String tenantId;

    /**
     * Leaves every field at its default: a null id, loginAllowed true and the other flags false.
     */
    protected UserProfile() {
    }

    public UserProfile(String username) {
        // The user name becomes the id as given, without the ROOT prefix and without lowercasing;
        // getName and getCanonicalId derive the rest from it.
        this.id = username;
    }

    public UserProfile(String username, String email, String fullName, boolean loginAllowed, String externalId) {
        // Sets the id first, then the given loginAllowed replaces the default of true.
        this(username);
        this.email = email;
        this.fullName = fullName;
        this.loginAllowed = loginAllowed;
        this.externalId = externalId;
    }

    /** The user name: the id without {@link #ROOT}. */
    @Override
    public String getName() {
        // The check needs the slash too, so an id equal to ROOT alone, or one that merely begins
        // with ROOT's characters, is not stripped.
        if (id != null && id.startsWith(ROOT + "/")) {
            // Skips ROOT plus the slash, so ROOT + "/admin" gives "admin".
            return id.substring(ROOT.length() + 1);
        }
        // Plain user-name ids and a null id fall through to the inherited name.
        return super.getName();
    }

    /** The key of the profile: the user name in lower case. */
    public String getCanonicalId() {
        String name = getName();
        // Locale.ROOT keeps the lowercasing independent of the server's default locale, so "ADMIN"
        // becomes "admin" everywhere; a null name gives a null key.
        return name == null ? null : name.toLowerCase(Locale.ROOT);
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

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public Date getLastActive() {
        return lastActive;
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

    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    public void setAnalyticsEnabled(boolean analyticsEnabled) {
        this.analyticsEnabled = analyticsEnabled;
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

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
