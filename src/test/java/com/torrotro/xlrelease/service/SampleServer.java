/*
 * Declares a Configuration subtype for tests, with three annotated fields and a no-argument
 * constructor; one of the fields is marked as a password.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.Configuration;

@Metadata(description = "A shared configuration with an address, a user and a password. Used by the tests.")
public class SampleServer extends Configuration {
    @Property
    String url;
    @Property
    String username;
    @Property(password = true)
    String password;

    public SampleServer() {
    }
}
