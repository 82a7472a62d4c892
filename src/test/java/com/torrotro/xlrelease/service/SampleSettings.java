/*
 * Declares a BaseSettings subtype for tests: an int property whose default is given as "30", and a
 * second property marked as a password.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.BaseSettings;

@Metadata(description = "Settings with a default and a password. Used by the tests.")
public class SampleSettings extends BaseSettings {
    @Property(defaultValue = "30")
    int timeout;
    @Property(password = true)
    String apiKey;

    public SampleSettings() {
    }
}
