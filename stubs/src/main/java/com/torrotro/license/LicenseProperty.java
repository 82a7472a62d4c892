// Stand-in for the maker's licence library, which cannot be had here: the attributes of a licence.
package com.torrotro.license;

public enum LicenseProperty {
    LICENSED_TO,
    CONTACT,
    EXPIRES_AFTER,
    PRODUCT,
    EDITION,
    REPOSITORY_ID,
    /** Decimal number of users who may log in; absent means no limit. */
    MAX_NUMBER_OF_USERS
}
