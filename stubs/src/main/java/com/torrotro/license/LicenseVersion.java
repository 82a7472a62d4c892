// Stand-in for the maker's licence library, which cannot be had here: the format version of a licence.
package com.torrotro.license;

public final class LicenseVersion {
    private final String type;

    public LicenseVersion(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
