/*
 * Flattens a License into string fields: the constructor copies the version type and seven string
 * properties unless the license is a dummy, in which case they all stay null. The two user counts
 * are never set by the constructor and change only through their setters. Getters and setters then
 * expose each value.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.license.License;
import com.torrotro.license.LicenseProperty;

public class LicenseView {
    private String version;
    private String licensedTo;
    private String contact;
    private String expiresAfter;
    private String product;
    private String edition;
    private String repositoryId;
    /**
     * Kept as the raw string from the license property and not parsed into a number, unlike the
     * two Integer counts below.
     */
    private String maxNumberOfUsers;
    /**
     * Boxed Integers, so each count stays null until a caller sets it.
     */
    private Integer usersLeftCount;
    private Integer usersWithLoginAllowed;

    /**
     * Given a dummy license, the view comes back with every field null; otherwise each string
     * field takes the value stored under the matching LicenseProperty key.
     */
    public LicenseView(License license) {
        if(!license.isDummyLicense()) {
            // Stores the type of the license version, not the version object itself.
            this.version = license.getLicenseVersion().getType();
            this.licensedTo = license.getStringValue(LicenseProperty.LICENSED_TO);
            this.contact = license.getStringValue(LicenseProperty.CONTACT);
            this.expiresAfter = license.getStringValue(LicenseProperty.EXPIRES_AFTER);
            this.product = license.getStringValue(LicenseProperty.PRODUCT);
            this.edition = license.getStringValue(LicenseProperty.EDITION);
            this.repositoryId = license.getStringValue(LicenseProperty.REPOSITORY_ID);
            this.maxNumberOfUsers = license.getStringValue(LicenseProperty.MAX_NUMBER_OF_USERS);
        }
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getLicensedTo() {
        return licensedTo;
    }

    public void setLicensedTo(String licensedTo) {
        this.licensedTo = licensedTo;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public String getExpiresAfter() {
        return expiresAfter;
    }

    public void setExpiresAfter(String expiresAfter) {
        this.expiresAfter = expiresAfter;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    public String getMaxNumberOfUsers() {
        return maxNumberOfUsers;
    }

    public void setMaxNumberOfUsers(String maxNumberOfUsers) {
        this.maxNumberOfUsers = maxNumberOfUsers;
    }

    public Integer getUsersLeftCount() {
        return usersLeftCount;
    }

    public void setUsersLeftCount(Integer usersLeftCount) {
        this.usersLeftCount = usersLeftCount;
    }

    public Integer getUsersWithLoginAllowed() {
        return usersWithLoginAllowed;
    }

    public void setUsersWithLoginAllowed(Integer usersWithLoginAllowed) {
        this.usersWithLoginAllowed = usersWithLoginAllowed;
    }
}
