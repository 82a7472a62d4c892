// Stand-in for the maker's licence service, which cannot be had here: no licence is installed.
package com.torrotro.license.service;

import com.torrotro.license.License;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.LicenseVersion;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * With no licence installed the server runs under a licence that grants no user seats: only the
 * built-in admin, who needs no seat, may log in.
 */
@Service
public class LicenseService {
    private static final License NO_SEATS = new License(new LicenseVersion("unlicensed"), Map.of(LicenseProperty.MAX_NUMBER_OF_USERS, "0"));

    public License getLicense() {
        return NO_SEATS;
    }
}
