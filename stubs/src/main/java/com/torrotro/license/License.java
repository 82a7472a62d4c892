// Stand-in for the maker's licence library, which cannot be had here: a licence, read-only once made.
package com.torrotro.license;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class License {
    private final LicenseVersion licenseVersion;
    private final Map<LicenseProperty, String> values;

    public License(LicenseVersion licenseVersion, Map<LicenseProperty, String> values) {
        this.licenseVersion = licenseVersion;
        this.values = Collections.unmodifiableMap(new EnumMap<>(values));
    }

    public boolean isDummyLicense() {
        return false;
    }

    public LicenseVersion getLicenseVersion() {
        return licenseVersion;
    }

    /** The value of the property, or null when the licence does not state it. */
    public String getStringValue(LicenseProperty property) {
        return values.get(property);
    }
}
